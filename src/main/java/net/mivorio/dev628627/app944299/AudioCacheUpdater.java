package net.mivorio.dev628627.app944299;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: its entry KEY becomes
 * downloaded and kept, at PATH, in the map registered under the file's name, or else in the file itself, and the
 * file is written. SAVED or ERROR is broadcast with the request's extras, so the autoplay extras come back.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"net.mivorio.dev628627.app944299.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String name = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.KEY");
		String action = "net.mivorio.dev628627.app944299.AudioCacheUpdater.broadcast.SAVED";
		try {
			// A registered map is updated in memory, so the write includes its other current
			// entries. Otherwise the file's entries are kept, and a fresh map is used when there
			// is no file.
			AudioCacheMap map = AudioCacheService.getCacheMap(name);
			if (map == null) {
				map = AudioCacheMap.load(this, name);
			}
			if (map == null) {
				map = new AudioCacheMap(null);
			}
			// setCached(true) never deletes a file, because a delete needs the flag to go to
			// false.
			map.setPath(key, intent.getStringExtra("net.mivorio.dev628627.app944299.extra.PATH"));
			map.setCached(key, true);
			// The status is set last, so a status listener sees DOWNLOADED only after the path and
			// flag are in place.
			map.setStatus(key, CacheItem.State.DOWNLOADED);
			// If this write fails, a registered map keeps the change in memory and ERROR is still
			// sent.
			map.save(this, name);
		} catch (IOException e) {
			action = "net.mivorio.dev628627.app944299.AudioCacheUpdater.broadcast.ERROR";
		}
		// All request extras are returned, the autoplay ones included.
		Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
