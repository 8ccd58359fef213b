/*
 * Stand-in for the media server that the app publishes to and plays from (RTSP over TCP with
 * interleaved RTP, remote calls as SET_PARAMETER). Published streams go live under their names,
 * are recorded to a file by record type and are relayed to their players; getMaster answers the
 * operator stream paired with a caller on its console. Its own main starts it on 127.0.0.1.
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaServer {

	/** A published stream while it is live. */
	public static class Live {
		public final String name;
		public final String sdp;
		public final String recordType;
		public final Map<String, String> metadata = new ConcurrentHashMap<String, String>();
		final List<Connection> players = new CopyOnWriteArrayList<Connection>();
		OutputStream file;
		public volatile long frames;

		Live(String name, String sdp, String recordType) {
			this.name = name;
			this.sdp = sdp;
			this.recordType = recordType;
		}
	}

	public final Map<String, Live> live = new ConcurrentHashMap<String, Live>();
	public final Map<String, String> pairs = new ConcurrentHashMap<String, String>();
	private final ServerSocket server;
	private final Thread acceptor;
	private final File directory;

	public MediaServer(int port, File directory) throws IOException {
		this.directory = directory;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(() -> {
			try {
				while (true) {
					new Thread(new Connection(server.accept())).start();
				}
			} catch (IOException closed) {
			}
		}, "media-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Returns once the port no longer takes connections: its acceptor has left accept. */
	public void close() throws IOException {
		server.close();
		try {
			acceptor.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A console command: answer P S, hangup P or list. Returns what it prints. */
	public String command(String line) {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("answer") && words.length == 3) {
			pairs.put(words[1], words[2]);
			return "paired " + words[1] + " with " + words[2];
		} else if (words[0].equals("hangup") && words.length == 2) {
			return (pairs.remove(words[1]) != null) ? "hung up " + words[1] : "no call for " + words[1];
		} else if (words[0].equals("list")) {
			StringBuilder out = new StringBuilder();
			for (Live stream : live.values()) {
				out.append("live ").append(stream.name).append(" (").append(stream.recordType).append(", ").append(stream.frames).append(" frames, ")
						.append(stream.players.size()).append(" players) ").append(stream.metadata).append("\n");
			}
			for (Map.Entry<String, String> pair : pairs.entrySet()) {
				out.append("pair ").append(pair.getKey()).append(" -> ").append(pair.getValue()).append("\n");
			}
			return out.toString().trim();
		}
		return "commands: answer P S | hangup P | list";
	}

	/** getMaster: the operator stream paired with the caller while it is live. */
	String getMaster(String publisher) {
		String operator = pairs.get(publisher);
		return (operator != null && live.containsKey(operator)) ? operator : "defaultOperator";
	}

	static Map<String, String> parameters(String serialized) {
		Map<String, String> parameters = new ConcurrentHashMap<String, String>();
		for (String entry : serialized.split(";")) {
			int equals = entry.indexOf('=');
			if (equals > 0) {
				parameters.put(entry.substring(0, equals), entry.substring(equals + 1));
			}
		}
		return parameters;
	}

	class Connection implements Runnable {
		final Socket socket;
		OutputStream out;
		String announced;
		Live publishing;
		Live playing;

		Connection(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(byte[] data) throws IOException {
			out.write(data);
			out.flush();
		}

		@Override
		public void run() {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream()));
				for (Rtsp message = Rtsp.read(in); message != null; message = Rtsp.read(in)) {
					if (message.frame != null) {
						relay(message.frame);
					} else if (!serve(message)) {
						break;
					}
				}
			} catch (IOException e) {
				System.out.println(socket.getPort() + " closed: " + e.getMessage());
			} finally {
				end();
			}
		}

		void relay(byte[] frame) throws IOException {
			Live stream = publishing;
			if (stream == null) {
				return;
			}
			if (stream.file != null) {
				stream.file.write(frame);
			}
			if (++stream.frames % 1000 == 1) {
				System.out.println(stream.name + ": " + stream.frames + " frames");
			}
			for (Connection player : stream.players) {
				try {
					player.send(frame);
				} catch (IOException e) {
					stream.players.remove(player);
				}
			}
		}

		/** Answers one request; false once the client has torn down. */
		boolean serve(Rtsp request) throws IOException {
			String method = request.word(0);
			String url = request.word(1);
			String name = Rtsp.streamName(url);
			String status = "200 OK";
			String headers = "";
			String body = "";
			String note = "";
			if (method.equals("ANNOUNCE")) {
				announced = request.body;
				note = " (" + (request.body.split("\nm=", -1).length - 1) + " tracks)";
			} else if (method.equals("SETUP")) {
				headers = "\r\nSession: " + socket.getPort() + "\r\nTransport: " + request.header("transport");
			} else if (method.equals("RECORD")) {
				String type = request.header("record-type");
				publishing = new Live(name, announced, type);
				if (!"live".equals(type)) {
					publishing.file = new FileOutputStream(new File(directory, name + ".rtp"), "append".equals(type));
				}
				live.put(name, publishing);
				note = " " + type;
			} else if (method.equals("DESCRIBE")) {
				Live stream = live.get(name);
				if (stream == null) {
					status = "404 Not Found";
				} else {
					headers = "\r\nContent-Type: application/sdp";
					body = stream.sdp;
				}
			} else if (method.equals("PLAY")) {
				playing = live.get(name);
				if (playing == null) {
					status = "404 Not Found";
				} else {
					playing.players.add(this);
				}
			} else if (method.equals("SET_PARAMETER")) {
				String call = request.header("call");
				Map<String, String> parameters = parameters(request.body);
				if ("onMetaData".equals(call) && publishing != null) {
					publishing.metadata.putAll(parameters);
				} else if ("getMaster".equals(call)) {
					body = getMaster(parameters.get("publisher"));
				}
				note = " " + call + " " + request.body + (body.isEmpty() ? "" : " -> " + body);
			} else if (!method.equals("TEARDOWN")) {
				status = "501 Not Implemented";
			}
			System.out.println(socket.getPort() + " " + method + " " + url + note + " : " + status);
			send(Rtsp.encode("RTSP/1.0 " + status + "\r\nCSeq: " + request.header("cseq") + headers, body));
			return !method.equals("TEARDOWN");
		}

		/** Ends what this connection published or played. */
		void end() {
			if (publishing != null) {
				live.remove(publishing.name, publishing);
				try {
					if (publishing.file != null) {
						publishing.file.close();
					}
					for (Connection player : publishing.players) {
						player.socket.close();
					}
				} catch (IOException e) {
				}
				System.out.println(publishing.name + " ended after " + publishing.frames + " frames");
			}
			if (playing != null) {
				playing.players.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** Arguments: port (8554), folder for recordings (the current one). Commands come on stdin. */
	public static void main(String[] args) throws IOException {
		MediaServer server = new MediaServer(args.length > 0 ? Integer.parseInt(args[0]) : 8554, new File(args.length > 1 ? args[1] : "."));
		System.out.println("media server on 127.0.0.1:" + server.getPort() + "; commands: answer P S | hangup P | list");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line = console.readLine(); line != null; line = console.readLine()) {
			if (!line.trim().isEmpty()) {
				System.out.println(server.command(line));
			}
		}
		while (true) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
