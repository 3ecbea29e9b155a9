package net.mivorio.dev628627.app944299;

/**
 * Reads the tags of a remote track, given as its URL.
 */
final class UrlInfoTask extends InfoLoadTask<String, TrackInfo> {
	private final LoadCallback callback;

	UrlInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override protected TrackInfo doInBackground(String... urls) {
		// Only the first URL is read; an unreadable one yields null, which the callback gets as
		// well.
		return TrackInfo.read(urls[0]);
	}

	@Override protected void onPostExecute(TrackInfo info) {
		callback.onLoaded(info);
	}
}
