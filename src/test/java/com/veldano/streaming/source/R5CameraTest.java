/*
 * Checks the camera source under Robolectric, using the cameras that Phone.install sets up:
 * getBestPreviewSize against their parameters, a front-camera frame leaving through the sink as an
 * FU-A-fragmented key frame, a camera switch that keeps frames flowing, and a small NAL unit sent
 * unfragmented. The anonymous sink appends each group it is given to groups and sets codecReady
 * when the video codec reports ready, so tests read both fields after driving the source.
 */
package com.veldano.streaming.source;

import android.hardware.Camera;

import com.veldano.streaming.media.IDataSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera source: preview size, switching cameras, and its frames as RTP-ready H.264. */
@RunWith(RobolectricTestRunner.class)
public class R5CameraTest {

	final List<IDataSink.PacketDataGroup> groups = new ArrayList<>();
	boolean codecReady;

	final IDataSink sink = new IDataSink() {
		public void audioCodecReady() {
		}

		public void videoCodecReady() {
			codecReady = true;
		}

		public void cameraReady() {
		}

		public boolean networkIsReady() {
			return true;
		}

		public void write(PacketDataGroup group) {
			groups.add(group);
		}
	};

	@Test
	public void bestPreviewSizeIsTheLargestThatFits() {
		Phone.install();
		Camera.Parameters parameters = Camera.open(0).getParameters();
		// For a 400x300 area the chosen size is 320 wide, for 1000x1000 it is 480 high, and
		// nothing fits 100x100, so the result is null.
		assertEquals(320, R5Camera.getBestPreviewSize(400, 300, parameters).width);
		assertEquals(480, R5Camera.getBestPreviewSize(1000, 1000, parameters).height);
		assertNull(R5Camera.getBestPreviewSize(100, 100, parameters));
	}

	@Test
	public void framesBecomeFuAPacketsAndSwitchingCamerasKeepsThemComing() {
		Phone.install();
		Camera front = Camera.open(1);
		R5Camera source = new R5Camera(front, 320, 240);
		source.setClient(sink);
		source.configureEncoder(320, 240, 15, 1, 128000);
		source.startEncoding();
		Phone.frame(front, 0);
		assertTrue(codecReady);
		IDataSink.PacketDataGroup key = groups.get(0);
		assertTrue(key.isKeyFrame());
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		for (IDataSink.PacketData packet : key.packets) {
			assertTrue(packet.outData.length <= R5VideoSource.MAX_PAYLOAD);
			// The first byte of every fragment is the FU indicator, 0x60 (nal_ref_idc 3) plus type
			// 28 (FU-A).
			assertEquals(0x7C, packet.outData[0] & 0xFF);
			// Skipping the two FU bytes leaves only the fragment's share of the NAL payload, so
			// the concatenation can be compared with the whole frame.
			nal.write(packet.outData, 2, packet.outData.length - 2);
		}
		// The FU header is 0x80 (start bit) plus type 5 on the first fragment, plain type 5 in the
		// middle, and 0x40 (end bit) plus type 5 on the last.
		assertEquals(0x85, key.packets.get(0).outData[1] & 0xFF);
		assertEquals(0x05, key.packets.get(1).outData[1] & 0xFF);
		assertEquals(0x45, key.packets.get(key.packets.size() - 1).outData[1] & 0xFF);
		// A 4:2:0 frame at 320x240 holds 76800 luma bytes plus half as many chroma bytes, 115200
		// in all.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		source.prepareFrame(source.lastFrame, frame);
		assertArrayEquals(frame, nal.toByteArray());

		Camera back = Camera.open(0);
		source.setCamera(back);
		// The new camera must have buffers queued, because preview callbacks that use buffers
		// deliver no frame without one.
		assertFalse(shadowOf(back).getAddedCallbackBuffers().isEmpty());
		Phone.frame(back, 1);
		assertEquals(2, groups.size());
		assertFalse(groups.get(1).isKeyFrame());
		source.close();
	}

	@Test
	public void aSmallNalUnitIsSentWhole() {
		List<IDataSink.PacketData> packets = new ArrayList<>();
		// 0x41 is a NAL header with nal_ref_idc 2 and type 1; four bytes fit in one payload, so
		// the single packet carries the NAL, header included.
		byte[] nal = {0x41, 1, 2, 3};
		R5VideoSource.packetize(nal, false, packets);
		assertEquals(1, packets.size());
		assertArrayEquals(nal, packets.get(0).outData);
	}
}
