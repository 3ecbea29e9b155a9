package net.mivorio.dev628627.app944299;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Fetches a live stream's status from its server's SHOUTcast status line ({@code /7.html}): current listeners,
 * stream status, peak, max, unique listeners, bitrate and song title, comma separated in the page's body.
 */
final class DialogController extends InfoLoadTask<String, DialogResult> {
	/** Told on the main thread, in this order, once the lookup ends. */
	interface DialogCallback {
		/**
		 * Called when the lookup fails, with the stream's URL: code -1 when the status page cannot be fetched, -3
		 * when it holds no status line.
		 */
		void onLookupFailed(String url, int code);

		/** Always called; {@link DialogResult#empty()} after a failure. */
		void onResult(DialogResult result);
	}

	private final DialogCallback callback;
	private String url;
	private int failure;

	DialogController(DialogCallback callback) {
		this.callback = callback;
	}

	@Override protected DialogResult doInBackground(String... urls) {
		// Kept so that onPostExecute can report a failure with the URL it was given.
		url = urls[0];
		final String page;
		try {
			final URL stream = new URL(url);
			page = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
		} catch (IOException e) {
			failure = -1;
			return DialogResult.empty();
		}
		final DialogResult result = parse(page);
		// parse returns the one shared empty result on every failure, so the identity test finds
		// them all.
		if (result == DialogResult.empty()) {
			failure = -3;
		}
		return result;
	}

	@Override protected void onPostExecute(DialogResult result) {
		// failure stays 0 on success. On failure, the failure is reported before the result.
		if (failure != 0) {
			callback.onLookupFailed(url, failure);
		}
		callback.onResult(result);
	}

	private static String read(URL page) throws IOException {
		final URLConnection connection = page.openConnection();
		// The server sends its status pages to browsers only, and the stream itself to any other client.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			final byte[] buffer = new byte[4096];
			// The bytes are decoded only once the page is whole, so a character split across two
			// buffers decodes whole.
			for (int count; (count = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, count);
			}
		}
		return bytes.toString("UTF-8");
	}

	/** The status line in the page's body, or the empty result when the page holds none. */
	private static DialogResult parse(String page) {
		// The lower-case copy only finds the tags, ignoring case; the fields are cut from the page
		// itself.
		final String lower = page.toLowerCase(Locale.US);
		final int open = lower.indexOf("<body");
		// body is the '>' closing the opening tag, so attributes on <body ...> are skipped.
		final int body = open < 0 ? -1 : lower.indexOf('>', open);
		final int end = body < 0 ? -1 : lower.indexOf("</body>", body);
		if (end < 0) {
			return DialogResult.empty();
		}
		// The song title comes last and may itself hold commas.
		final String[] fields = page.substring(body + 1, end).trim().split(",", 7);
		// Fewer than seven fields is no status line.
		if (fields.length < 7) {
			return DialogResult.empty();
		}
		try {
			return new DialogResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return DialogResult.empty();
		}
	}
}
