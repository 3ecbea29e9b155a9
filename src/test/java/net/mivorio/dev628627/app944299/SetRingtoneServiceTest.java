/*
 * Runs SetRingtoneService with an AudioItem, a folder and a ringtone type, then reads its outcome
 * from a local broadcast. Success must make the track the type's default sound through a
 * media-store entry whose file holds the track's bytes. Failure must leave no default and an empty
 * media store. setUp registers the receiver that fills heard, and set() starts the service and
 * waits for that broadcast.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Sent as the AUDIO_FOLDER extra with every item.
	 */
	private static final String FOLDER = "Audio504224";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so heard starts empty and set() can return its first
	 * entry.
	 */
	private final List<Intent> heard = new ArrayList<>();

	@Before
	public void setUp() {
		// Lets MimeTypeMap resolve a .ogg name to audio/ogg.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("ogg", "audio/ogg");
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// The filter lists CATEGORY_DEFAULT, so a broadcast carrying that category still matches,
		// as well as one with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	/** Starts the service with the screens' extras and returns its one local broadcast. */
	private Intent set(AudioItem item, int type) throws InterruptedException {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER).putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		// startCommand delivers the intent built above to onStartCommand.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Polls every 5 ms for up to 10 s, failing with "no broadcast". LocalBroadcastManager
		// delivers on the main looper, so each pass idles it.
		for (long end = System.currentTimeMillis() + 10000; heard.isEmpty(); Thread.sleep(5)) {
			assertTrue("no broadcast", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return heard.get(0);
	}

	/** The type's default sound is a media store entry of that kind; its file, in the type's folder, holds the track. */
	private void assertInstalled(int type, String flag, String directory, byte[] content) throws Exception {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The DATA column gives the file path. The flag column is the one for the type, e.g.
		// IS_NOTIFICATION.
		String[] columns = {MediaStore.MediaColumns.DATA, flag};
		try (Cursor entry = app.getContentResolver().query(sound, columns, null, null, null)) {
			assertTrue(String.valueOf(sound), entry.moveToFirst());
			File file = new File(entry.getString(0));
			// The file must sit in the type's folder, e.g. Environment.DIRECTORY_NOTIFICATIONS for
			// a notification sound.
			assertEquals(directory, file.getParentFile().getName());
			assertArrayEquals(content, Files.readAllBytes(file.toPath()));
			// The type's flag must be set to 1 on the entry.
			assertEquals(1, entry.getInt(1));
		}
	}

	@Test
	public void remoteFileBecomesTheDefaultNotificationSound() throws Exception {
		byte[] body = {1, 2, 3, 4, 5};
		try (LocalServer server = new LocalServer()) {
			// Serves the five bytes at /chime.ogg with status 200 and type audio/ogg, and returns
			// the url to fetch.
			String url = server.serve("/chime.ogg", 200, "audio/ogg", body);
			Intent result = set(new AudioItem("Chime", "", url, AudioItem.TrackType.FILE),
					RingtoneManager.TYPE_NOTIFICATION);
			// The error extra is the failure message, so a failed set shows the service's own
			// reason.
			assertEquals(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.RINGTONE_SET,
				result.getAction());
			assertEquals("audio/*", server.acceptHeaders.get("/chime.ogg"));
		}
		assertInstalled(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				Environment.DIRECTORY_NOTIFICATIONS, body);
	}

	@Test
	public void missingAssetGivesAnError() throws Exception {
		// An ASSET item whose file does not exist, so reading it fails.
		Intent result = set(new AudioItem("Missing", "", "missing.ogg", AudioItem.TrackType.ASSET),
				RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, result.getAction());
		assertTrue(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).startsWith("Unable to set the sound: "));
		// The failure must leave no default alarm sound and no media-store entry behind.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		try (Cursor entries = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, entries.getCount());
		}
	}
}
