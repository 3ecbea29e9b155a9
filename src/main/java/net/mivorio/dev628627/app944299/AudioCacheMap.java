package net.mivorio.dev628627.app944299;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, by track URL, and the files their downloads go to. The service changes it on
 * the main thread while the saver and the screens' sync read it on theirs, so the entries are kept in a
 * concurrent map.
 */
class AudioCacheMap {
	/**
	 * Told the end of a delete that the map started.
	 */
	interface DeleteListener {
		void onDeleteFinished(String fromUrl, String toPath, boolean completed);
	}

	/** The map of no file, until the service makes its own. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	DeleteListener deleteListener;
	ServiceHelper.StatusListener statusListener;

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes the other map's entries; where both hold a URL, the other's entry wins.
	 */
	void merge(AudioCacheMap other) {
		// The CacheItem objects are shared, not copied, so later changes through either map show
		// in both. putAll is not atomic, so a concurrent reader may see only some of the other's
		// entries.
		items.putAll(other.items);
	}

	boolean contains(String key) {
		// A ConcurrentHashMap throws on a null key, so null is answered here instead.
		return key != null && items.containsKey(key);
	}

	/**
	 * The entry of the URL, or an empty item when there is none.
	 */
	CacheItem getItem(String key) {
		CacheItem item = key == null ? null : items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The new entry's fileName is the key, which save writes as the entry's URL. A null key throws
	 * here.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.fileName = key;
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Sets the state of the URL's entry, making the entry if there is none, and tells the status listener.
	 */
	void setStatus(String key, CacheItem.State state) {
		// The listener hears of the change only after the entry holds the new state.
		entry(key).state = state;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	CacheItem.State getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * Marks the URL's download as kept or not. A download that stops being kept has its file deleted, off the
	 * main thread, and the result goes to the delete listener.
	 */
	void setCached(final String key, boolean cached) {
		CacheItem item = entry(key);
		// The path is captured before anything changes, so the callback reports the file that was
		// actually deleted.
		final String path = item.path;
		// A file is deleted only when a kept download is released and its file exists. The flag
		// changes in every case.
		boolean drop = item.pinned && !cached && new File(path).exists();
		item.pinned = cached;
		if (drop) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void doCallback(boolean success) {
					// EMPTY and loaded maps have no delete listener, so their deletes report to no
					// one.
					if (deleteListener != null) {
						deleteListener.onDeleteFinished(key, path, success);
					}
				}
			}).execute(path);
		}
	}

	boolean isCached(String key) {
		return getItem(key).pinned;
	}

	void setProgress(String key, int percent) {
		entry(key).progress = percent;
	}

	/**
	 * The file that the URL's download is written to; "" when none is planned.
	 */
	String getPath(String key) {
		return getItem(key).path;
	}

	void setPath(String key, String path) {
		entry(key).path = path;
	}

	/**
	 * A file in the cache folder for the URL: the name that the URL suggests, after a hash of the whole URL that
	 * keeps equal names from different places apart.
	 */
	String createPath(String url) {
		// A hash of 255 gives "ff-" before the name. A negative hash gives eight hex digits, since
		// toHexString works on the unsigned bits.
		String name = Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
		return new File(getFolderPath(), name).getPath();
	}

	/**
	 * The cache folder, in the app's folder on external storage (see Config.canCache).
	 */
	String getFolderPath() {
		return new File(MivorioApplication.getAppContext().getExternalFilesDir(null), "audio_cache").getPath();
	}

	/**
	 * Writes the entries to the app's private file {@code name}: their count, then each one's URL, state, kept
	 * flag, path and progress.
	 */
	void save(Context context, String name) throws IOException {
		// This snapshot keeps the written count equal to the entries that follow, even while the
		// main thread changes the map.
		List<CacheItem> entries = new ArrayList<>(items.values());
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(name, Context.MODE_PRIVATE)))) {
			out.writeInt(entries.size());
			for (CacheItem item : entries) {
				// writeUTF takes no null and at most 65535 encoded bytes, so fileName, state and
				// path must be set.
				out.writeUTF(item.fileName);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeUTF(item.path);
				out.writeInt(item.progress);
			}
		}
	}

	/**
	 * Reads a map that save wrote to the app's private file {@code name}; null when there is no such file.
	 */
	static AudioCacheMap load(Context context, String name) throws IOException {
		File file = context.getFileStreamPath(name);
		if (!file.exists()) {
			return null;
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// Fields are read in exactly the order save writes them. A count of zero or less gives
			// an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				// A URL that appears twice keeps the fields of its last record, because entry
				// returns the existing item.
				CacheItem item = map.entry(in.readUTF());
				// State names are stored, so renaming a CacheItem.State constant makes older files
				// fail here. The failure is an IllegalArgumentException, not an IOException.
				item.state = CacheItem.State.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.path = in.readUTF();
				item.progress = in.readInt();
			}
		}
		return map;
	}
}
