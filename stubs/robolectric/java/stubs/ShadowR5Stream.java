/*
 * Stand-in for the streaming SDK's native engine (the vendor library that R5Stream loads), which
 * is not served. A Robolectric shadow of R5Stream, named in robolectric.properties: it implements
 * R5Stream's native methods over TCP to the media server (stubs.MediaServer), as RTSP with
 * interleaved RTP. The GL renderer is not rebuilt: on_surface_created, on_surface_changed and
 * on_draw_frame are left to Robolectric, which makes them do nothing.
 */
package stubs;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5RemoteCallContainer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@Implements(R5Stream.class)
public class ShadowR5Stream {

	static final int TIMEOUT_MS = 3000;

	@RealObject
	R5Stream stream;

	/** The connection of the current start, null before it and when it failed to open. */
	private volatile Link link;
	private final AtomicInteger cseq = new AtomicInteger();
	private int logLevel;
	private int scaleMode;

	private long pktsSent, bytesSent, pktsReceived, bytesReceived, audioFrames, videoFrames;
	private final long startNanos = System.nanoTime();

	/** Playing: the decoded audio not yet played, the last video frame and its size. */
	private final Object audioLock = new Object();
	private short[] audio = new short[8000];
	private int audioCount;
	private final ByteArrayOutputStream nal = new ByteArrayOutputStream();
	private byte[] lastFrame;
	private int videoWidth, videoHeight;

	/**
	 * One connection to the server with all its state, its own queue, answers and threads, so that
	 * nothing of a stopped connection reaches the next one.
	 */
	private class Link {
		final Socket socket = new Socket();
		final String url;
		String session;
		volatile boolean closing;
		final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
		final Map<String, Consumer<Rtsp>> pending = new ConcurrentHashMap<String, Consumer<Rtsp>>();
		/** Per track, in channel order: media type, clock rate, media seconds last queued and last sent. */
		final List<String> mediaTypes = new ArrayList<String>();
		final List<Double> clocks = new ArrayList<Double>();
		final Map<Integer, Double> queuedSeconds = new ConcurrentHashMap<Integer, Double>();
		final Map<Integer, Double> sentSeconds = new ConcurrentHashMap<Integer, Double>();

		Link(R5Stream.StreamConfiguration config) {
			url = "rtsp://" + config.domain + "/" + config.context_path + "/" + config.stream_name;
		}
	}

	@Implementation
	public void configureConnection(R5Stream.StreamConfiguration config, String sessionId) {
		Link current = new Link(config);
		String error = connect(current, config);
		if (error == null) {
			readTracks(current, config.sdp_body);
			error = check(request(current, "ANNOUNCE " + current.url + " RTSP/1.0\r\nContent-Type: application/sdp", config.sdp_body));
		}
		for (String setup : config.setups) {
			if (error == null) {
				error = check(request(current, setup.trim(), ""));
			}
		}
		report(error);
	}

	@Implementation
	protected void startPublish(String recordType) {
		Link current = link;
		if (current != null) {
			request(current, "RECORD " + current.url + " RTSP/1.0\r\nRecord-Type: " + recordType, "");
		}
	}

	@Implementation
	public void queue_payload(byte[] data, int type) {
		Link current = link;
		if (current == null || current.closing) {
			return;
		}
		int track = (data[1] & 0xFF) / 2;
		if (track < current.clocks.size()) {
			double seconds = mediaSeconds(current, data, track);
			current.queuedSeconds.put(track, seconds);
			current.sentSeconds.putIfAbsent(track, seconds);
		}
		current.outgoing.add(data);
	}

	@Implementation
	public void send(R5RemoteCallContainer container) {
		Link current = link;
		if (current == null || current.closing) {
			return;
		}
		String returnMethod = container.getReturnMethod();
		String parameters = container.hasParameters() ? container.serializeParameters() : "";
		request(current, "SET_PARAMETER " + current.url + " RTSP/1.0\r\nCall: " + container.getMethod() + "\r\nReturn: " + returnMethod, parameters, answer -> {
			if (answer != null && answer.word(1).equals("200") && !returnMethod.equals("void")) {
				ReflectionHelpers.callInstanceMethod(stream, "onRPCCallback", ClassParameter.from(String.class, returnMethod), ClassParameter.from(String.class, answer.body));
			}
		});
	}

	/** Plays: DESCRIBE, SETUP of each track that the server describes, PLAY. */
	@Implementation
	protected void startStream(R5Stream.StreamConfiguration config) {
		new Thread(() -> {
			Link current = new Link(config);
			String error = connect(current, config);
			if (error == null) {
				Rtsp description = request(current, "DESCRIBE " + current.url + " RTSP/1.0\r\nAccept: application/sdp", "");
				error = check(description);
				if (error == null) {
					List<String> controls = readTracks(current, description.body);
					for (int i = 0; i < controls.size() && error == null; i++) {
						error = check(request(current, "SETUP " + current.url + "/" + controls.get(i) + " RTSP/1.0\r\nTransport: RTP/AVP/TCP;interleaved=" + (2 * i) + "-" + (2 * i + 1), ""));
					}
				}
				if (error == null) {
					error = check(request(current, "PLAY " + current.url + " RTSP/1.0", ""));
				}
			}
			report(error);
		}, "engine-play").start();
	}

	@Implementation
	protected void stopStream() {
		Link current = link;
		if (current != null && !current.closing) {
			// Closing first: no more media is queued behind the TEARDOWN, and the end of the
			// connection that follows it is no loss.
			current.closing = true;
			request(current, "TEARDOWN " + current.url + " RTSP/1.0", "");
			try {
				current.socket.close();
			} catch (IOException e) {
			}
			status(R5ConnectionEvent.CLOSE, "Closed");
		}
	}

	@Implementation
	public double getBufferedTime() {
		Link current = link;
		if (current == null) {
			return 0;
		}
		if (current.queuedSeconds.isEmpty()) {
			synchronized (audioLock) {
				int audioTrack = current.mediaTypes.indexOf("audio");
				return audioTrack < 0 ? 0 : audioCount / current.clocks.get(audioTrack);
			}
		}
		double buffered = 0;
		if (!current.outgoing.isEmpty()) {
			for (Map.Entry<Integer, Double> queued : current.queuedSeconds.entrySet()) {
				buffered = Math.max(buffered, queued.getValue() - current.sentSeconds.get(queued.getKey()));
			}
		}
		return buffered;
	}

	@Implementation
	protected void getR5Stats(R5Stream.R5Stats stats) {
		double seconds = Math.max(1e-3, (System.nanoTime() - startNanos) / 1e9);
		stats.pkts_sent = pktsSent;
		stats.pkts_received = pktsReceived;
		stats.total_bytes_sent = bytesSent;
		stats.total_bytes_received = bytesReceived;
		Link current = link;
		stats.socket_queue_size = current == null ? 0 : current.outgoing.size();
		stats.buffered_time = (float) getBufferedTime();
		stats.nb_audio_frames = (int) audioFrames;
		stats.nb_video_frames = (int) videoFrames;
		stats.bitrate_sent_smoothed = (float) (bytesSent * 8 / 1000 / seconds);
		stats.publish_bitrate = stats.bitrate_sent_smoothed;
		stats.bitrate_received_smoothed = (float) (bytesReceived * 8 / 1000 / seconds);
		stats.subscribe_bitrate = stats.bitrate_received_smoothed;
		stats.subscribe_queue_size = audioCount;
	}

	@Implementation
	public String getDebugInfo() {
		R5Stream.R5Stats stats = new R5Stream.R5Stats();
		getR5Stats(stats);
		return String.format("sent %d packets, %d bytes, %.0f kbit/s\nreceived %d packets, %d bytes, %.0f kbit/s\nqueue %d, buffered %.2f s",
				stats.pkts_sent, stats.total_bytes_sent, stats.bitrate_sent_smoothed, stats.pkts_received, stats.total_bytes_received,
				stats.bitrate_received_smoothed, stats.socket_queue_size, stats.buffered_time);
	}

	/** Fills count samples from the audio received, or none while fewer have come; returns how many. */
	@Implementation
	public int getAudioSamples(short[] buffer, int count) {
		synchronized (audioLock) {
			int n = Math.min(count, buffer.length);
			if (audioCount < n) {
				return 0;
			}
			System.arraycopy(audio, 0, buffer, 0, n);
			System.arraycopy(audio, n, audio, 0, audioCount - n);
			audioCount -= n;
			return n;
		}
	}

	/** The last video frame received, 4 bytes a pixel, grey from its luma. */
	@Implementation
	protected byte[] getStreamImageBytes(@ClassName("com.veldano.streaming.R5Stream$BitmapInfo") Object info) {
		byte[] frame = lastFrame;
		int pixels = videoWidth * videoHeight;
		byte[] rgba = new byte[pixels * 4];
		for (int i = 0; frame != null && i < pixels && i < frame.length; i++) {
			rgba[i * 4] = rgba[i * 4 + 1] = rgba[i * 4 + 2] = frame[i];
			rgba[i * 4 + 3] = (byte) 0xFF;
		}
		ReflectionHelpers.setField(info, "width", videoWidth);
		ReflectionHelpers.setField(info, "height", videoHeight);
		return rgba;
	}

	@Implementation
	public void setLogLevel(int level) {
		logLevel = level;
	}

	@Implementation
	public int getScaleMode() {
		return scaleMode;
	}

	@Implementation
	public void setScaleMode(int mode) {
		scaleMode = mode;
	}

	/**
	 * Opens the connection and its reader and writer, and makes it the current one; returns why it
	 * failed, or null.
	 */
	private String connect(Link current, R5Stream.StreamConfiguration config) {
		try {
			current.socket.connect(new InetSocketAddress(config.domain, config.port), TIMEOUT_MS);
			OutputStream out = current.socket.getOutputStream();
			DataInputStream in = new DataInputStream(new BufferedInputStream(current.socket.getInputStream()));
			new Thread(() -> write(current, out), "engine-writer").start();
			new Thread(() -> read(current, in), "engine-reader").start();
			link = current;
			return null;
		} catch (SocketTimeoutException e) {
			return "timed out connecting to " + config.domain + ":" + config.port;
		} catch (IOException e) {
			return "refused by " + config.domain + ":" + config.port + ": " + e.getMessage();
		}
	}

	/** Sends what is queued, in order, until the connection is closed. */
	private void write(Link current, OutputStream out) {
		try {
			while (!current.socket.isClosed()) {
				byte[] data = current.outgoing.poll(100, TimeUnit.MILLISECONDS);
				if (data == null) {
					continue;
				}
				out.write(data);
				if (data[0] == '$') {
					int track = (data[1] & 0xFF) / 2;
					if (track < current.clocks.size()) {
						current.sentSeconds.put(track, mediaSeconds(current, data, track));
					}
					pktsSent++;
					bytesSent += data.length;
				}
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	private void read(Link current, DataInputStream in) {
		try {
			for (Rtsp message = Rtsp.read(in); message != null; message = Rtsp.read(in)) {
				if (message.frame != null) {
					received(current, message.channel, message.frame);
				} else {
					if (message.header("session") != null) {
						current.session = message.header("session");
					}
					Consumer<Rtsp> waiting = current.pending.remove(message.header("cseq"));
					if (waiting != null) {
						waiting.accept(message);
					}
				}
			}
		} catch (IOException e) {
		}
		for (Consumer<Rtsp> waiting : current.pending.values()) {
			waiting.accept(null);
		}
		current.pending.clear();
		if (!current.closing) {
			current.closing = true;
			status(R5ConnectionEvent.DISCONNECTED, "Connection lost");
		}
		try {
			current.socket.close();
		} catch (IOException e) {
		}
	}

	/** The media time of an interleaved frame, from its RTP timestamp in its track's clock. */
	private static double mediaSeconds(Link current, byte[] frame, int track) {
		return (ByteBuffer.wrap(frame, 8, 4).getInt() & 0xFFFFFFFFL) / current.clocks.get(track);
	}

	/** A frame played: audio after its AU header is 16-bit PCM; video NAL units are rebuilt. */
	private void received(Link current, int channel, byte[] frame) {
		pktsReceived++;
		bytesReceived += frame.length;
		int track = channel / 2;
		if (channel % 2 != 0 || track >= current.mediaTypes.size() || frame.length < 17) {
			return;
		}
		int payload = 16;
		if (current.mediaTypes.get(track).equals("audio")) {
			audioFrames++;
			short[] samples = new short[(frame.length - payload - 4) / 2];
			ByteBuffer.wrap(frame, payload + 4, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			synchronized (audioLock) {
				if (audioCount + samples.length > audio.length) {
					audio = java.util.Arrays.copyOf(audio, Math.max(audio.length * 2, audioCount + samples.length));
				}
				System.arraycopy(samples, 0, audio, audioCount, samples.length);
				audioCount += samples.length;
			}
		} else {
			int type = frame[payload] & 0x1F;
			if (type == 28) {
				if ((frame[payload + 1] & 0x80) != 0) {
					nal.reset();
					nal.write((frame[payload] & 0xE0) | (frame[payload + 1] & 0x1F));
				}
				nal.write(frame, payload + 2, frame.length - payload - 2);
				if ((frame[payload + 1] & 0x40) != 0) {
					picture(nal.toByteArray());
				}
			} else {
				picture(java.util.Arrays.copyOfRange(frame, payload, frame.length));
			}
		}
	}

	/** A picture's NAL unit carries its frame after the header, with emulation bytes taken out. */
	private void picture(byte[] unit) {
		int type = unit[0] & 0x1F;
		if (type != 1 && type != 5) {
			return;
		}
		videoFrames++;
		ByteArrayOutputStream frame = new ByteArrayOutputStream(unit.length);
		int zeros = 0;
		for (int i = 1; i < unit.length; i++) {
			if (zeros >= 2 && unit[i] == 3) {
				zeros = 0;
				continue;
			}
			frame.write(unit[i]);
			zeros = (unit[i] == 0) ? zeros + 1 : 0;
		}
		lastFrame = frame.toByteArray();
	}

	/** Reads the media type, clock and control of each track, and the session's video size. */
	private List<String> readTracks(Link current, String sdp) {
		List<String> controls = new ArrayList<String>();
		List<Double> clocks = current.clocks;
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				current.mediaTypes.add(line.substring(2, line.indexOf(' ')));
				clocks.add(90000.0);
				controls.add("");
			} else if (line.startsWith("a=rtpmap:") && !clocks.isEmpty()) {
				clocks.set(clocks.size() - 1, Double.parseDouble(line.split("/")[1]));
			} else if (line.startsWith("a=control:") && !controls.isEmpty()) {
				controls.set(controls.size() - 1, line.substring("a=control:".length()));
			} else if (line.startsWith("a=v-width:")) {
				videoWidth = Integer.parseInt(line.substring("a=v-width:".length()));
			} else if (line.startsWith("a=v-height:")) {
				videoHeight = Integer.parseInt(line.substring("a=v-height:".length()));
			}
		}
		return controls;
	}

	/** Sends a request in order with the frames and waits for its answer; null when none came. */
	private Rtsp request(Link current, String head, String body) {
		CompletableFuture<Rtsp> answer = new CompletableFuture<Rtsp>();
		request(current, head, body, answer::complete);
		try {
			return answer.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			return null;
		}
	}

	private void request(Link current, String head, String body, Consumer<Rtsp> onAnswer) {
		String number = String.valueOf(cseq.incrementAndGet());
		current.pending.put(number, onAnswer);
		current.outgoing.add(Rtsp.encode(head + "\r\nCSeq: " + number + (current.session != null ? "\r\nSession: " + current.session : ""), body));
	}

	private static String check(Rtsp answer) {
		if (answer == null) {
			return "timed out waiting for the server";
		}
		return answer.word(1).equals("200") ? null : "server answered " + answer.startLine;
	}

	private void report(String error) {
		if (error == null) {
			status(R5ConnectionEvent.CONNECTED, "Connected");
		} else {
			status(R5ConnectionEvent.ERROR, error);
		}
	}

	private void status(R5ConnectionEvent event, String message) {
		ReflectionHelpers.callInstanceMethod(stream, "onConfigurationStatus", ClassParameter.from(int.class, event.value()), ClassParameter.from(String.class, message));
	}
}
