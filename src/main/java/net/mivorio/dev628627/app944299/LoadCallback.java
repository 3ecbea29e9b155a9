package net.mivorio.dev628627.app944299;

/**
 * Told on the main thread when a track's tags are read: {@code null} when they could not be read.
 */
interface LoadCallback {
	/**
	 * Runs on the main thread, so it may update views but must not block.
	 */
	void onLoaded(TrackInfo info);
}
