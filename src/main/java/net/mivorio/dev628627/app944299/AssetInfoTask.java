/*
 * Reads track tags from the first asset file descriptor passed to execute, in doInBackground, then
 * hands the resulting TrackInfo to the callback given at construction in onPostExecute.
 */
package net.mivorio.dev628627.app944299;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset, given as its AssetFileDescriptor.
 */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
	private final LoadCallback callback;

	AssetInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		return TrackInfo.read(files[0]);
	}

	@Override protected void onPostExecute(TrackInfo info) {
		callback.onLoaded(info);
	}
}
