/*
 * Part of the stand-ins for the streaming engine and the media server: one RTSP message or one
 * interleaved frame ('$', channel, 16-bit length, data) as the two exchange them over TCP.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Rtsp {

	/** For an interleaved frame: its channel and the whole frame, header included. */
	public int channel = -1;
	public byte[] frame;
	/** For a request or a response. */
	public String startLine;
	public Map<String, String> headers = new LinkedHashMap<String, String>();
	public String body = "";

	/** Reads the next message; null at the end of the stream. */
	public static Rtsp read(DataInputStream in) throws IOException {
		int first = in.read();
		if (first < 0) {
			return null;
		}
		Rtsp message = new Rtsp();
		if (first == '$') {
			message.channel = in.readUnsignedByte();
			int length = in.readUnsignedShort();
			message.frame = new byte[length + 4];
			message.frame[0] = '$';
			message.frame[1] = (byte) message.channel;
			message.frame[2] = (byte) (length >> 8);
			message.frame[3] = (byte) length;
			in.readFully(message.frame, 4, length);
			return message;
		}
		message.startLine = (char) first + readLine(in);
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			message.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		byte[] body = new byte[Integer.parseInt(message.headers.getOrDefault("content-length", "0"))];
		in.readFully(body);
		message.body = new String(body, StandardCharsets.UTF_8);
		return message;
	}

	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("connection closed");
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString("UTF-8");
	}

	/** The bytes of a message: its head (start line and headers, no blank line) and body. */
	public static byte[] encode(String head, String body) {
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		return (head + "\r\nContent-Length: " + content.length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
	}

	public String header(String name) {
		return headers.get(name.toLowerCase());
	}

	/** The status of a response, the method of a request. */
	public String word(int index) {
		return startLine.split(" ")[index];
	}

	/** The stream's name in an rtsp://host/context/stream[/control] address. */
	public static String streamName(String url) {
		String[] parts = url.substring(url.indexOf("//") + 2).split("/");
		return parts.length > 2 ? parts[2] : "";
	}
}
