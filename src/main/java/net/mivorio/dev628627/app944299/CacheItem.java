package net.mivorio.dev628627.app944299;

/**
 * One entry of an audio cache file: the state of a track's URL and the file it is downloaded to.
 */
public class CacheItem {
	/**
	 * The states of an entry: those of its download, and the playback states that the screens show on it.
	 */
	public enum State {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** The entry's key: the track's URL. */
	String fileName = "";
	State state = State.NONE;
	/** Whether the downloaded file is kept in the cache. */
	boolean pinned;
	/** The file the download is written to; "" until one is planned. */
	String path = "";
	/** The stored progress, which the screens reset to 0. */
	int progress;

	/**
	 * A new item that stands for no entry.
	 */
	static CacheItem empty() {
		// Each call gives a new instance, so it cannot be compared by reference. Its state is
		// NONE, with "" name and path and 0 progress.
		return new CacheItem();
	}
}
