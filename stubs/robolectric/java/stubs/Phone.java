/*
 * Stand-in for the phone's devices under Robolectric: a back and a front camera, the preview
 * frames of the open one, an H.264 encoder (Robolectric's pass-through codec has 512-byte buffers
 * and never gives SPS/PPS) and the media info that lets the connection sound play. The speaker is
 * ShadowSpeaker.
 */
package stubs;

import android.hardware.Camera;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

	/** Camera ids: the back camera is 0, the front camera 1. */
	public static void install() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 21, new H264Encoder()));
		// The sound's length outlasts any run: Robolectric's player floods the main looper with events
		// each time a looping sound comes to its end.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
	}

	/**
	 * Gives the camera's preview callback one NV21 frame of its preview size: a grey picture with
	 * a bright bar that moves with the frame's number. Nothing for a released camera.
	 */
	public static void frame(Camera camera, int number) {
		try {
			if (camera == null || shadowOf(camera).isReleased()) {
				return;
			}
			Camera.Size size = camera.getParameters().getPreviewSize();
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			java.util.Arrays.fill(frame, (byte) 128);
			for (int y = 0; y < size.height; y++) {
				frame[y * size.width + (number * 4) % size.width] = (byte) 235;
			}
			shadowOf(camera).invokePreviewCallback(frame);
		} catch (RuntimeException released) {
		}
	}

	/**
	 * Answers the first frame with SPS, PPS and a key-frame NAL unit, then key and non-key NAL
	 * units at the key-frame interval; each carries the frame's bytes (Annex B, with emulation
	 * prevention).
	 */
	static class H264Encoder implements ShadowMediaCodec.CodecConfig.Codec {
		private static final byte[] START = {0, 0, 0, 1};
		private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x05, 0x07, (byte) 0xC4};
		private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
		private int frames;
		private int keyInterval = 15;

		@Override
		public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
			frames = 0;
			keyInterval = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			if (frames == 0) {
				out.put(START).put(SPS).put(START).put(PPS);
			}
			out.put(START).put((byte) (frames++ % keyInterval == 0 ? 0x65 : 0x41));
			int zeros = 0;
			while (in.hasRemaining()) {
				byte b = in.get();
				if (zeros >= 2 && (b & 0xFF) <= 3) {
					out.put((byte) 3);
					zeros = 0;
				}
				out.put(b);
				zeros = (b == 0) ? zeros + 1 : 0;
			}
		}
	}
}
