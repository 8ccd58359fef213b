/*
 * Stand-in for the phone's devices under Robolectric: a back and a front camera that offer YV12
 * and NV21 previews, the preview frames of the open one, a microphone that runs in real time, an
 * H.264 encoder (Robolectric's pass-through codec has 512-byte buffers and never gives SPS/PPS)
 * and the media info that lets the connection sound play. The speaker is ShadowSpeaker.
 */
package stubs;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class Phone {

	/** The recorder that the microphone last served, when its first read came and the samples since. */
	private static AudioRecord recorder;
	private static long recordingSince, samplesRecorded;

	/** Camera ids: the back camera is 0, the front camera 1. The microphone hears silence. */
	public static void install() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		for (int id = 0; id < 2; id++) {
			// Each camera keeps its parameters from one open to the next: YV12 ("yuv420p") beside NV21.
			Camera camera = Camera.open(id);
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("preview-format-values", "yuv420p,yuv420sp");
			camera.setParameters(parameters);
			camera.release();
		}
		microphone(new ShadowAudioRecord.AudioRecordSource() {
		});
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 21, new H264Encoder()));
		// The sound's length outlasts any run: Robolectric's player floods the main looper with events
		// each time a looping sound comes to its end.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
	}

	/**
	 * The microphone hears source. A read blocks, as a device's does, until the samples asked for
	 * have lasted at the recorder's rate, counted from the recorder's first read, or until the
	 * recorder is stopped, then takes them.
	 */
	public static void microphone(ShadowAudioRecord.AudioRecordSource source) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				long due;
				synchronized (Phone.class) {
					if (record != recorder) {
						recorder = record;
						recordingSince = System.nanoTime();
						samplesRecorded = 0;
					}
					samplesRecorded += size;
					due = recordingSince + samplesRecorded * 1000000000L / record.getSampleRate();
				}
				try {
					for (long left = due - System.nanoTime(); left > 0 && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING; left = due - System.nanoTime()) {
						TimeUnit.NANOSECONDS.sleep(Math.min(left, 5000000));
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return source.readInShortArray(samples, offset, size, blocking);
			}
		});
	}

	/**
	 * Gives the camera's preview callback one frame of its preview size, in its preview format
	 * (YV12: Y, then the V and U planes; NV21: Y, then V and U interleaved): a red picture with a
	 * bright bar that moves with the frame's number. Nothing for a released camera.
	 */
	public static void frame(Camera camera, int number) {
		try {
			if (camera == null || shadowOf(camera).isReleased()) {
				return;
			}
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			int pixels = size.width * size.height;
			byte[] frame = new byte[pixels * 3 / 2];
			// Red: Y 82, U 90, V 240.
			Arrays.fill(frame, 0, pixels, (byte) 82);
			if (parameters.getPreviewFormat() == ImageFormat.YV12) {
				Arrays.fill(frame, pixels, pixels * 5 / 4, (byte) 240);
				Arrays.fill(frame, pixels * 5 / 4, frame.length, (byte) 90);
			} else {
				for (int i = pixels; i + 1 < frame.length; i += 2) {
					frame[i] = (byte) 240;
					frame[i + 1] = (byte) 90;
				}
			}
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
