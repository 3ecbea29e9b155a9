package net.mivorio.dev628627.app944299;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's own tags; a tag the file does not carry is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	private TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/** Reads the tags of an asset's AssetFileDescriptor or of a URL; null when they cannot be read. */
	static TrackInfo read(Object source) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				final AssetFileDescriptor file = (AssetFileDescriptor) source;
				// An asset's descriptor covers the whole package file; offset and length limit the
				// read to the asset.
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} else {
				// The header overload is the one that reads remote URLs; no extra headers are
				// sent.
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a file the decoder can read: no tags.
			return null;
		} finally {
			// Freed on success and failure alike; the constructor has already copied every tag.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
