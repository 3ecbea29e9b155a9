package net.mivorio.dev628627.app944299;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file on its own thread. The map read is registered under the file's name before LOADED is
 * broadcast; a missing file gives FILE_NOT_FOUND and a failed read ERROR. Each broadcast carries the request's
 * extras: the file name and the merge flag.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("net.mivorio.dev628627.app944299.extra.FILENAME");
		// This stays FILE_NOT_FOUND when load returns null, which it does only when the file does
		// not exist.
		String action = "net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		try {
			AudioCacheMap map = AudioCacheMap.load(this, name);
			if (map != null) {
				// The map is registered before the broadcast, so a receiver of LOADED can already
				// fetch it by name.
				AudioCacheService.registerMap(name, map);
				action = "net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (IOException e) {
			action = "net.mivorio.dev628627.app944299.AudioCacheLoader.broadcast.ERROR";
		}
		// All request extras are copied, so receivers can tell which file and which merge flag the
		// result is for.
		Intent result = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
