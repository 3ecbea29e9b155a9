package net.mivorio.dev628627.app944299;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies what a URL serves to a file, reporting progress as it goes.
 */
final class UrlDownloader {
	private UrlDownloader() {
	}

	/**
	 * Follows a copy: told the total size first (0 when unknown), then the bytes copied so far after each chunk
	 * and at the end. onProgress returns true to stop the copy.
	 */
	interface ProgressListener {
		int getChunkSize();

		boolean onProgress(long bytesDownloaded);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Copies {@code url} to {@code dest}, asking for {@code acceptHeader} types. An answer outside 2xx, or of a
	 * MIME type in {@code mimeBlacklist}, is refused with an IOException before anything is written. A copy that
	 * fails or is stopped leaves no file behind.
	 */
	static void copyUrlToFile(String url, File dest, String acceptHeader, Collection<String> mimeBlacklist,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
			}
			String type = connection.getContentType();
			// Parameters and case are dropped, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg".
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if (mimeBlacklist != null && mimeBlacklist.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + url);
			}
			// An unknown length, -1, is reported as 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			// Status and type are checked first, so a refused answer never creates the file.
			copy(connection.getInputStream(), dest, listener);
		} finally {
			connection.disconnect();
		}
	}

	static void copy(InputStream in, File dest, ProgressListener listener) throws IOException {
		boolean copied = false;
		// Closes the given stream too; the caller hands it over. Both are closed before the
		// finally deletes the file.
		try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
			int chunk = listener.getChunkSize();
			// Reads are 8 KiB whatever the chunk; with a 64 KiB chunk, progress comes after about
			// every 8 full reads.
			byte[] buffer = new byte[8192];
			long done = 0;
			long reported = 0;
			boolean stopped = false;
			int n;
			while (!stopped && (n = input.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				done += n;
				if (done - reported >= chunk) {
					reported = done;
					stopped = listener.onProgress(done);
				}
			}
			// Reports the remainder so the listener sees the final total; an empty stream gets no
			// report and leaves an empty file.
			if (!stopped && done > reported) {
				stopped = listener.onProgress(done);
			}
			// Set only when the loop ends without an exception or a stop; otherwise the partial
			// file is deleted.
			copied = !stopped;
		} finally {
			if (!copied) {
				dest.delete();
			}
		}
	}
}
