package net.mivorio.dev628627.app944299;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A small HTTP server on 127.0.0.1 for tests: serves fixed answers by path and records the requests' Accept
 * headers. While {@link #hold} is set, an answer sends half its body and waits for the latch before the rest.
 * Close it when done.
 */
final class LocalServer implements AutoCloseable {
	private final HttpServer server;
	private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
	final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
	volatile CountDownLatch hold;

	LocalServer() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String accept = exchange.getRequestHeaders().getFirst("Accept");
			// A request without Accept is stored as "". That keeps it apart from no request at
			// all, which gives null.
			acceptHeaders.put(path, accept == null ? "" : accept);
			Object[] answer = answers.get(path);
			int status = answer == null ? 404 : (Integer) answer[0];
			byte[] body = answer == null ? new byte[0] : (byte[]) answer[2];
			if (answer != null) {
				exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
			}
			// -1 tells HttpServer there is no body. A length of 0 would instead mean a chunked
			// body.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Read once, so the split and the wait use the same latch even if hold changes
				// meanwhile.
				CountDownLatch latch = hold;
				// With a held 5-byte body, 2 bytes go out now and 3 after the latch opens.
				int half = latch == null ? body.length : body.length / 2;
				out.write(body, 0, half);
				out.flush();
				if (latch != null) {
					latch.await();
				}
				out.write(body, half, body.length - half);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
	}

	/** Answers GET {@code path} with {@code status}, {@code contentType} and {@code body}; returns its URL. */
	String serve(String path, int status, String contentType, byte[] body) {
		answers.put(path, new Object[]{status, contentType, body});
		return url(path);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		// Releases any answer still waiting, so its handler thread can end before the server
		// stops.
		if (hold != null) {
			hold.countDown();
		}
		server.stop(0);
	}
}
