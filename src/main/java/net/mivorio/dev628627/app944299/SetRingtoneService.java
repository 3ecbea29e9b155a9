package net.mivorio.dev628627.app944299;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * Sets a playlist's track as the ringtone, notification or alarm sound on its own thread: registers a file in the
 * shared folder for that sound type with the media store, copies the track into it (an asset from the playlist's
 * folder, or a remote file) and makes it the default sound of the type. Broadcasts RINGTONE_SET locally, or ERROR
 * with the reason; each broadcast carries the request's extras.
 */
public class SetRingtoneService extends IntentService implements UrlDownloader.ProgressListener {
	private static final String PREFIX = "net.mivorio.dev628627.app944299.";
	static final String AUDIO_ITEM = PREFIX + "SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "SetRingtoneService.RINGTONE_SET";
	static final String ERROR = PREFIX + "SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// Without the extra the track becomes the ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Starts as the success broadcast with every request extra; a failure changes only its
		// action, so receivers still get the item and type.
		Intent result = new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, install(item, intent.getStringExtra(AUDIO_FOLDER), type));
		} catch (IOException | RuntimeException e) {
			result.setAction(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e.getMessage()));
		}
		// Sent once per request, success or not.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Adds a media store entry for the track in the type's shared folder, then copies the track into the entry's file.
	 * An entry whose copy fails is taken out again.
	 */
	private Uri install(AudioItem item, String folder, int type) throws IOException {
		// Both keep the last path segment, e.g. a URL ending in /tone.ogg gives tone.ogg.
		String name = item.isAsset() ? new File(item.url).getName() : URLUtil.guessFileName(item.url, null, null);
		// Any type but alarm or notification goes to the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The flag for the type lets the system's sound picker list the entry under it.
		values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
				: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
				: MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 the media store places and names the file itself.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			// Before Android 10 the app picks the full path under the public folder.
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
		}
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			throw new IOException(getString(R.string.media_store_refused_file, name));
		}
		// The path is read back, not built, since from Android 10 only the store knows where it
		// put the file.
		try (Cursor entry = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			if (entry == null || !entry.moveToFirst()) {
				throw new IOException(getString(R.string.media_store_refused_file, name));
			}
			File file = new File(entry.getString(0));
			// The folder may not exist yet; if it still can't be made, opening the file fails with
			// an IOException.
			file.getParentFile().mkdirs();
			if (item.isAsset()) {
				// With a folder the asset path is relative to it, e.g. folder Audio504224 and
				// high_tone.ogg give Audio504224/high_tone.ogg.
				UrlDownloader.copy(getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url), file, this);
			} else {
				UrlDownloader.copyUrlToFile(item.url, file, "audio/*", null, this);
			}
		} catch (IOException | RuntimeException e) {
			// Removes the entry so no sound without a file is listed, then rethrows to reach the
			// ERROR broadcast.
			getContentResolver().delete(uri, null, null);
			throw e;
		}
		return uri;
	}

	@Override
	public int getChunkSize() {
		// onProgress never stops the copy, so this only sets how often it is called.
		return 64 * 1024;
	}

	/** A copy runs to its end. */
	@Override
	public boolean onProgress(long bytesDownloaded) {
		return false;
	}

	@Override
	public void setTotalBytes(long totalBytes) {
	}
}
