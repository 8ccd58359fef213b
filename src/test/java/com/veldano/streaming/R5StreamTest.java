package com.veldano.streaming;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.TextView;

import com.veldano.streaming.config.R5Configuration;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.streaming.media.IDataSink;
import com.veldano.streaming.media.R5AudioController;
import com.veldano.streaming.source.R5AdaptiveBitrateController;
import com.veldano.streaming.source.R5Camera;
import com.veldano.streaming.source.R5Microphone;
import com.veldano.streaming.view.R5VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;
import stubs.Phone;
import stubs.ShadowSpeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's public calls, joined as the app joins them, against the media server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class R5StreamTest {

	MediaServer server;
	File recordings;
	Camera camera;
	int frame;
	final List<R5Stream> streams = new ArrayList<>();
	final List<R5ConnectionEvent> events = Collections.synchronizedList(new ArrayList<>());
	final List<String> results = Collections.synchronizedList(new ArrayList<>());

	public class Client {
		public void R5GetLiveStreams(String result) {
			results.add(result);
		}
	}

	@Before
	public void setUp() throws Exception {
		Phone.install();
		recordings = Files.createTempDirectory("recordings").toFile();
		server = new MediaServer(0, recordings);
	}

	@After
	public void tearDown() throws Exception {
		for (R5Stream stream : streams) {
			stream.stop();
		}
		ShadowAudioRecord.clearSource();
		server.close();
	}

	R5Stream stream(int port) {
		R5Stream stream = new R5Stream(new R5Connection(new R5Configuration(R5StreamProtocol.RTSP, "127.0.0.1", port, "live", 0.5f)));
		stream.client = new Client();
		stream.setListener(event -> events.add(event));
		streams.add(stream);
		return stream;
	}

	/** Publishes the front camera and the microphone as CallActivity does. */
	R5Stream publish(String name, boolean withCamera) {
		R5Stream stream = stream(server.getPort());
		stream.attachMic(new R5Microphone());
		if (withCamera) {
			camera = Camera.open(1);
			R5Camera source = new R5Camera(camera, 320, 240);
			source.setOrientation(-90);
			stream.attachCamera(source);
		}
		stream.setView(new SurfaceView(RuntimeEnvironment.getApplication()));
		stream.publish(name, R5Stream.RecordType.Record);
		if (withCamera) {
			camera.startPreview();
		}
		return stream;
	}

	boolean until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(30);
			Phone.frame(camera, frame++);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		}
		return condition.getAsBoolean();
	}

	boolean live(String name, long frames) throws InterruptedException {
		return until(() -> server.live.containsKey(name) && server.live.get(name).frames > frames);
	}

	@Test
	public void publishSendsSdpMediaAndMetadata() throws Exception {
		publish("phone", true);
		assertTrue(live("phone", 200));
		// A second of sound recorded: its first AAC frames are in the recording.
		assertTrue(until(() -> server.live.get("phone").metadata.size() == 2 && R5AudioController.getStreamtimeMill() >= 1));
		assertEquals("Video/Audio", server.live.get("phone").metadata.get("streamingMode"));
		assertEquals("-90", server.live.get("phone").metadata.get("orientation"));
		String sdp = server.live.get("phone").sdp;
		for (String line : new String[] {"a=orientation:-90", "a=v-width:320", "a=v-height:240",
				"m=audio 0 RTP/AVP/TCP 96\r\na=rtpmap:96 AAC/8000/1\r\na=fmtp:96 profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3\r\na=control:trackID=0\r\n",
				"m=video 0 RTP/AVP 97\r\na=rtpmap:97 H264/90000\r\na=fmtp:97 packetization-mode=1;sprop-parameter-sets=Z0LAHtoFB8Q=,aM48gA==;profile-level-id=42c01e\r\na=control:trackID=1\r\n"}) {
			assertTrue(sdp + " lacks " + line, sdp.contains(line));
		}
		assertTrue(sdp.startsWith("v=0\r\n"));

		// The recording holds the interleaved RTP frames as R5Stream.write made them.
		DataInputStream in = new DataInputStream(new java.io.FileInputStream(new File(recordings, "phone.rtp")));
		boolean audio = false, keyFrame = false;
		while (!(audio && keyFrame)) {
			assertEquals('$', in.readByte());
			int channel = in.readUnsignedByte();
			byte[] rtp = new byte[in.readUnsignedShort()];
			in.readFully(rtp);
			assertEquals(0x80, rtp[0] & 0xFF);
			assertEquals(channel == 0 ? 96 : 97, rtp[1] & 0x7F);
			assertEquals(0x12345678, ByteBuffer.wrap(rtp, 8, 4).getInt());
			if (channel == 0) {
				audio = true;
				assertEquals((rtp.length - 16) * 8, ByteBuffer.wrap(rtp, 14, 2).getShort());
			} else {
				assertEquals(2, channel);
				keyFrame |= (rtp[12] & 0x1F) == 28 && (rtp[13] & 0xFF) == 0x85;
			}
		}
	}

	@Test
	public void aKeyFrameThatFindsTheVideoQueueFullIsDroppedAndTheWaitGoesOn() {
		R5Stream stream = stream(server.getPort());
		R5Camera source = new R5Camera(null, 320, 240);
		stream.attachCamera(source);
		source.setSDPTrack(stream.publisher.createSDP().tracks.get(0));
		stream.onConfigurationStatus(0, "connected");
		// A key frame and 15 more fill the queue of 16; the 17th is dropped, then the next key frame.
		for (int n = 0; n < 18; n++) {
			IDataSink.PacketDataGroup group = new IDataSink.PacketDataGroup();
			group.source = source;
			IDataSink.PacketData packet = new IDataSink.PacketData();
			packet.keyFrame = n == 0 || n == 17;
			group.packets.add(packet);
			stream.publisher.write(group);
		}
		assertTrue(stream.publisher.isWaitingForKey());
	}

	@Test
	public void playFeedsTheSpeakerAndTheVideoView() throws Exception {
		Phone.microphone(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					samples[offset + i] = (short) (8000 * Math.sin(i * 0.3));
				}
				return size;
			}
		});
		publish("phone", true);
		assertTrue(live("phone", 100));
		R5Stream player = stream(server.getPort());
		R5VideoView view = new R5VideoView(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		view.attachStream(player);
		ShadowSpeaker.takePlayed();
		player.play("phone");
		int[] loudest = {0};
		assertTrue(until(() -> {
			for (short sample : ShadowSpeaker.takePlayed()) {
				loudest[0] = Math.max(loudest[0], Math.abs(sample));
			}
			return loudest[0] > 1000 && view.getChildCount() == 2;
		}));
		assertTrue(events.contains(R5ConnectionEvent.CONNECTED));
		assertEquals(R5Stream.StreamMode.Susbscribe, player.getStreamMode());
	}

	@Test
	public void remoteCallResultsReachTheClient() throws Exception {
		R5Stream stream = publish("phone", true);
		assertTrue(live("phone", 0));
		java.util.Map<String, String> parameters = new java.util.HashMap<>();
		parameters.put("publisher", "phone");
		stream.connection.call(new R5RemoteCallContainer("getMaster", "R5GetLiveStreams", parameters));
		assertTrue(until(() -> results.contains("defaultOperator")));
		server.command("answer phone phone");
		stream.connection.call(new R5RemoteCallContainer("getMaster", "R5GetLiveStreams", parameters));
		assertTrue(until(() -> results.contains("phone")));
		stream.send(new R5RemoteCallContainer("getMaster", parameters));
		stream.connection.call(new R5RemoteCallContainer("getMaster", "R5GetLiveStreams", parameters));
		assertTrue(until(() -> results.size() == 3));
		assertEquals(java.util.Arrays.asList("defaultOperator", "phone", "phone"), results);
	}

	@Test
	public void connectionEventsReachTheListener() throws Exception {
		R5Stream stream = publish("phone", true);
		assertTrue(until(() -> events.contains(R5ConnectionEvent.CONNECTED)));
		assertEquals(0, R5ConnectionEvent.CONNECTED.value());
		stream.onConfigurationStatus(99, "odd status");
		assertEquals(R5ConnectionEvent.getEventFromCode(4), events.get(events.size() - 1));
		assertEquals("odd status", events.get(events.size() - 1).message);
		stream.stop();
		assertEquals(R5ConnectionEvent.CLOSE, events.get(events.size() - 1));

		int closedPort = server.getPort();
		server.close();
		stream(closedPort).play("phone");
		assertTrue(until(() -> events.get(events.size() - 1) == R5ConnectionEvent.getEventFromCode(4)));
		assertTrue(events.get(events.size() - 1).message.startsWith("refused"));
	}

	@Test
	public void snapshotsComeFromTheCameraAndFromTheEngine() throws Exception {
		R5Stream publisher = publish("phone", true);
		assertTrue(live("phone", 100));
		Bitmap own = publisher.getStreamImage();
		assertEquals(320, own.getWidth());
		assertEquals(240, own.getHeight());
		// The camera's red picture, and its bright bar where the last frame had it. A device reads
		// them as FFFF0302 and FFFFB5B4; Robolectric's Bitmap takes copyPixelsFromBuffer's ints as
		// ARGB colours where a device copies them as memory (R first), so here R and B trade places.
		assertEquals(0xFF0203FF, own.getPixel(1, 0));
		assertEquals(0xFFB4B5FF, own.getPixel((frame - 1) * 4 % 320, 239));

		R5Stream player = stream(server.getPort());
		player.play("phone");
		assertTrue(until(() -> player.getStats().nb_video_frames > 0));
		Bitmap played = player.getStreamImage();
		assertEquals(320, played.getWidth());
		assertEquals(0xFF525252, played.getPixel(1, 0));
	}

	@Test
	public void statsAndTheDebugOverlay() throws Exception {
		R5Stream publisher = publish("phone", true);
		assertTrue(live("phone", 100));
		assertTrue(publisher.getStats().pkts_sent > 100);
		assertTrue(publisher.getStats().total_bytes_sent > 10000);
		R5VideoView view = new R5VideoView(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		view.attachStream(publisher);
		view.showDebugView(true);
		assertTrue(until(() -> view.getChildCount() == 2 && ((TextView) view.getChildAt(1)).getText().toString().startsWith("sent ")));
		view.showDebugView(false);
		assertTrue(until(() -> view.getChildCount() == 1));
	}

	@Test
	public void stopReleasesAndTheStreamStartsAgain() throws Exception {
		R5Stream stream = publish("phone", true);
		assertTrue(live("phone", 100));
		MediaServer.Live first = server.live.get("phone");
		stream.stop();
		assertEquals(R5Stream.StreamMode.Idle, stream.getStreamMode());
		assertTrue(until(() -> !server.live.containsValue(first) && !R5AudioController.isControllerRunning()));
		stream.publish("phone", R5Stream.RecordType.Record);
		assertTrue(live("phone", 100));
		assertTrue(server.live.get("phone") != first);
		String sdp = server.live.get("phone").sdp;
		assertTrue(sdp.contains("\nm=audio ") && sdp.contains("\nm=video "));
		assertFalse(events.contains(R5ConnectionEvent.DISCONNECTED));
	}

	@Test
	public void echoOfThePlayedAudioIsCancelled() throws Exception {
		Far far = new Far(server.getPort());
		ShadowSpeaker.takePlayed();
		Phone.microphone(new ShadowAudioRecord.AudioRecordSource() {
			short[] heard = {};

			@Override
			public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
				// What the speaker played, in order, at half its level; silence while it played no more.
				short[] played = ShadowSpeaker.takePlayed();
				heard = java.util.Arrays.copyOf(heard, heard.length + played.length);
				System.arraycopy(played, 0, heard, heard.length - played.length, played.length);
				for (int i = 0; i < size; i++) {
					samples[offset + i] = (short) (i < heard.length ? heard[i] / 2 : 0);
				}
				heard = java.util.Arrays.copyOfRange(heard, Math.min(size, heard.length), heard.length);
				return size;
			}
		});
		publish("phone", false);
		assertTrue(live("phone", 10));
		R5Stream player = stream(server.getPort());
		player.play("far");
		until(() -> !far.isAlive());
		// The microphone heard the far end at half its level; what was published is far quieter.
		double published = 0, count = 0;
		byte[] recording = Files.readAllBytes(new File(recordings, "phone.rtp").toPath());
		int tail = recording.length / 2;
		for (int i = 0; i + 4 < recording.length; i += 4 + ((recording[i + 2] & 0xFF) << 8 | (recording[i + 3] & 0xFF))) {
			int length = (recording[i + 2] & 0xFF) << 8 | (recording[i + 3] & 0xFF);
			ByteBuffer pcm = ByteBuffer.wrap(recording, i + 20, length - 16).order(ByteOrder.LITTLE_ENDIAN);
			while (i > tail && pcm.remaining() > 1) {
				double sample = pcm.getShort();
				published += sample * sample;
				count += 1;
			}
		}
		assertTrue(count > 8000);
		double level = 10 * Math.log10(published / count / (Far.LEVEL * Far.LEVEL / 3.0 / 4));
		assertTrue("echo level " + level + " dB", level < -10);
	}

	/** Another caller: publishes far, 8 s of noise in real time, as 16-bit PCM in AAC's payload. */
	static class Far extends Thread {
		static final int LEVEL = 8000;
		final java.net.Socket socket;

		Far(int port) throws Exception {
			socket = new java.net.Socket("127.0.0.1", port);
			String url = "rtsp://127.0.0.1/live/far";
			String sdp = "v=0\r\nm=audio 0 RTP/AVP/TCP 96\r\na=rtpmap:96 AAC/8000/1\r\na=control:trackID=0\r\n";
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (String head : new String[] {"ANNOUNCE " + url, "SETUP " + url + "/trackID=0", "RECORD " + url + " RTSP/1.0\r\nRecord-Type: live"}) {
				socket.getOutputStream().write(stubs.Rtsp.encode(head + (head.contains("RTSP") ? "" : " RTSP/1.0") + "\r\nCSeq: 1", head.startsWith("ANNOUNCE") ? sdp : ""));
				assertEquals("200", stubs.Rtsp.read(in).word(1));
			}
			start();
		}

		@Override
		public void run() {
			java.util.Random random = new java.util.Random(1);
			try {
				for (int n = 0; n < 400; n++) {
					ByteBuffer frame = ByteBuffer.allocate(4 + 12 + 4 + 320);
					frame.put((byte) '$').put((byte) 0).putShort((short) 336).put((byte) 0x80).put((byte) 96).putShort((short) n).putInt(n * 160).putInt(1);
					frame.put(new byte[] {0, 0x10, 0x0A, 0});
					frame.order(ByteOrder.LITTLE_ENDIAN);
					for (int i = 0; i < 160; i++) {
						frame.putShort((short) ((random.nextDouble() * 2 - 1) * LEVEL));
					}
					socket.getOutputStream().write(frame.array());
					Thread.sleep(20);
				}
				socket.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void bitrateStepsDownWhileTheSendBufferIsFullAndBackUp() throws Exception {
		java.net.ServerSocket stalling = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		boolean[] reading = {true};
		new Thread(() -> {
			try (java.net.Socket socket = stalling.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					if (!reading[0]) {
						Thread.sleep(10);
						continue;
					}
					stubs.Rtsp message = stubs.Rtsp.read(in);
					if (message.startLine != null) {
						socket.getOutputStream().write(stubs.Rtsp.encode("RTSP/1.0 200 OK\r\nCSeq: " + message.header("cseq"), ""));
					}
				}
			} catch (Exception closed) {
			}
		}).start();
		R5Stream stream = stream(stalling.getLocalPort());
		camera = Camera.open(1);
		stream.attachMic(new R5Microphone());
		stream.attachCamera(new R5Camera(camera, 320, 240));
		stream.setView(new SurfaceView(RuntimeEnvironment.getApplication()));
		stream.publish("phone", R5Stream.RecordType.Live);
		camera.startPreview();
		assertTrue(until(() -> stream.getStats().pkts_sent > 100));
		R5AdaptiveBitrateController controller = new R5AdaptiveBitrateController();
		// A source with no bitrate yet is read again at each check, until it has one.
		stream.getVideoSource().setBitrate(0);
		controller.AttachStream(stream);
		stream.getVideoSource().setBitrate(128);
		reading[0] = false;
		assertTrue(until(() -> stream.getVideoSource().getBitrate() < 128));
		reading[0] = true;
		assertTrue(until(() -> stream.getVideoSource().getBitrate() == 128));
		controller.Close();
		stalling.close();
	}
}
