/*
 * Stand-in for the recognition server: not the real server. It matches the posted feature byte
 * for byte against the reference streams; no fingerprints, no encryption. JDK only.
 * Usage: java stubs/RecognitionServer.java <port> <reference file>  (port 0 takes a free one)
 * Once it listens it prints the URL it serves, which ear.server.url is set to.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecognitionServer {
	record Stream(String id, String station, byte[] pcm) {}

	public static void main(String[] args) throws IOException {
		List<Stream> streams = load(Path.of(args[1]));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer server = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] feature = feature(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
			byte[] reply = (feature == null ? "no feature part\n" : match(streams, feature)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(feature == null ? 400 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		System.out.println("http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/");
	}

	/** Records of a `<streamId> <byteCount> <stationId>` line and byteCount bytes of PCM. */
	static List<Stream> load(Path path) throws IOException {
		byte[] data = Files.readAllBytes(path);
		List<Stream> streams = new ArrayList<>();
		for (int at = 0; at < data.length; ) {
			int end = find(data, new byte[] {'\n'}, at);
			String[] head = new String(data, at, end - at, StandardCharsets.UTF_8).split(" ", 3);
			int start = end + 1, size = Integer.parseInt(head[1]);
			streams.add(new Stream(head[0], head.length > 2 ? head[2] : "", Arrays.copyOfRange(data, start, start + size)));
			at = start + size;
		}
		return streams;
	}

	/** One line `<streamId> <stationId> <millis>` a stream that holds the feature at an even offset, or `none`. */
	static String match(List<Stream> streams, byte[] feature) {
		StringBuilder reply = new StringBuilder();
		for (Stream stream : streams) {
			for (int offset = 0; offset + feature.length <= stream.pcm().length; offset += 2) {
				if (Arrays.equals(stream.pcm(), offset, offset + feature.length, feature, 0, feature.length)) {
					reply.append(stream.id()).append(' ').append(stream.station()).append(' ').append(offset / 16).append('\n');
					break;
				}
			}
		}
		return reply.length() > 0 ? reply.toString() : "none\n";
	}

	/** The `feature` part of a multipart/form-data body, or null. */
	static byte[] feature(String contentType, byte[] body) {
		int boundary = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (boundary < 0) {
			return null;
		}
		byte[] delimiter = ("\r\n--" + contentType.substring(boundary + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		for (int at = find(data, delimiter, 0); at >= 0; ) {
			int headers = at + delimiter.length, next = find(data, delimiter, headers), end = find(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
			if (next < 0 || end < 0 || end > next) {
				return null;
			}
			if (new String(data, headers, end - headers, StandardCharsets.ISO_8859_1).contains("name=\"feature\"")) {
				return Arrays.copyOfRange(data, end + 4, next);
			}
			at = next;
		}
		return null;
	}

	static int find(byte[] data, byte[] pattern, int from) {
		for (int i = from; i + pattern.length <= data.length; i++) {
			if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
				return i;
			}
		}
		return -1;
	}
}
