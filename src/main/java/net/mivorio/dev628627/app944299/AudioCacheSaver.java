package net.mivorio.dev628627.app944299;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, on its own thread, and broadcasts SAVED,
 * ERROR when the write fails, or CANCELLED when no map is registered under the name, with the file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The cache service starts the saver and the updater as foreground services, so each shows this notification,
	 * on the cache service's channel, while it runs.
	 */
	static void startInForeground(Service service) {
		service.startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.status_saving_cache))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before the first request is handled, so the notification shows for as long as
		// queued saves run.
		startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");
		// With no map registered, the file is left untouched and CANCELLED is sent.
		AudioCacheMap map = AudioCacheService.getCacheMap(name);
		String action = "net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.CANCELLED";
		if (map != null) {
			try {
				// The map may still change on the main thread during the write, but save writes
				// from its own snapshot.
				map.save(this, name);
				action = "net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				action = "net.mivorio.dev628627.app944299.AudioCacheSaver.broadcast.ERROR";
			}
		}
		// Only the file name is sent back. The loader and the updater return all of the request's
		// extras.
		Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("net.mivorio.dev628627.app944299.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
