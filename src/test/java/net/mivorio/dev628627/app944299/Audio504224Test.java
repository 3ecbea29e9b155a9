/*
 * Drives the Audio504224 screen through ScreenHarness under Robolectric, covering the track list,
 * the playback controls bound to its service, the options menu, the track-info sheet, the ringtone
 * flow and Up navigation. Each test starts from a fresh screen built by the field initialiser and
 * closed after it. Tests advance the main thread with h.idle so that playback time and queued work
 * move forward.
 */
package net.mivorio.dev628627.app944299;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.mivorio.dev628627.app944299.ScreenHarness.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio504224Test {
	private final ScreenHarness<Audio504224> h = new ScreenHarness<>(Audio504224.class);

	@After
	public void close() {
		h.close();
	}

	/**
	 * A row counts as the current track when its row_current marker is shown on screen.
	 */
	private boolean marked(int position) {
		return h.row(position).findViewById(R.id.row_current).isShown();
	}


	@Test
	public void listShowsTheTracks() {
		assertEquals("Three Tones", h.screen.getSupportActionBar().getTitle().toString());
		assertEquals(Arrays.asList("Low Tone", "Middle Tone", "High Tone"), Arrays.asList(h.rowTitle(0), h.rowTitle(1), h.rowTitle(2)));
		assertEquals("A sine tone at 440 Hz", ((TextView) h.row(1).findViewById(R.id.row_description)).getText().toString());
		// The third track has no description, so its description view is hidden rather than shown
		// empty.
		assertFalse(h.row(2).findViewById(R.id.row_description).isShown());
		// Before any tap the service has no current item, and the title view says so.
		assertEquals("No track", h.text(R.id.track_title));
	}

	@Test
	public void tapPlaysThatTrackAndTheControlsFollow() {
		h.row(1).performClick();
		// Idling 1000 ms plays one second of the track, which is why the clock reads 0:01 against
		// a total of 0:02.
		h.idle(1000);
		assertTrue(h.service.isPlaying());
		assertEquals("Middle Tone", h.service.getCurrentItem().title);
		assertEquals("Middle Tone", h.text(R.id.track_title));
		assertEquals("0:01", h.text(R.id.time_current));
		assertEquals("0:02", h.text(R.id.time_total));
		assertTrue(h.shown(R.id.pause) && !h.shown(R.id.play));
		assertTrue(marked(1) && !marked(0));

		// Pausing swaps the controls back, so play shows and pause hides.
		h.click(R.id.pause);
		assertTrue(h.service.isPaused());
		assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
		h.click(R.id.play);
		// After resuming, 1500 ms more runs past the 0:02 total, so playback reaches the track's
		// end.
		h.idle(1500);
		// At its end the next track plays.
		assertEquals("High Tone", h.text(R.id.track_title));
		assertTrue(marked(2));
	}

	@Test
	public void nextPreviousShuffleAndRepeat() {
		h.row(0).performClick();
		// idle(0) runs only the work already queued, which is enough for the tap to start
		// playback.
		h.idle(0);
		h.click(R.id.next);
		assertEquals("Middle Tone", h.text(R.id.track_title));
		h.click(R.id.prev);
		assertEquals("Low Tone", h.service.getCurrentItem().title);

		// The repeat indicator cycles through current track, all tracks and off, and a toast
		// announces each step.
		h.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// With the current track repeating, 2500 ms passes the track's end and the same title
		// stays.
		h.idle(2500);
		assertEquals("Low Tone", h.text(R.id.track_title));
		h.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service.getRepeatMode());
		h.click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		h.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getShuffleMode());
		// The playing track leads the shuffled list, and the rows show the new order.
		assertTrue(marked(0));
		assertEquals("Low Tone", h.rowTitle(0));
		// Row 1 must match the service's shuffled playlist, not the original order.
		assertEquals(h.service.getPlaylist().getItem(1).title, h.rowTitle(1));
		h.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuItems() {
		// This screen builds its menu without a refresh item.
		assertTrue(h.menu().findItem(R.id.refresh) == null);
		h.menu().performIdentifierAction(R.id.about, 0);
		assertEquals(MivorioAboutActivity.class.getName(), shadowOf(h.screen).getNextStartedActivity().getComponent().getClassName());
		h.row(1).performClick();
		h.idle(0);
		// Share is checked only after a track plays, because its text names the current track.
		h.menu().performIdentifierAction(R.id.share, 0);
		assertEquals("Listening to Middle Tone", shadowOf(h.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		h.menu().performIdentifierAction(R.id.repeat_mode_all, 0);
		h.menu().performIdentifierAction(R.id.shuffle_mode_on, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service.getRepeatMode());
		// The check marks are read from a rebuilt menu, so the menu is invalidated and the queue
		// is run first.
		h.screen.invalidateOptionsMenu();
		h.idle(0);
		assertTrue(h.menu().findItem(R.id.repeat_mode_all).isChecked() && h.menu().findItem(R.id.shuffle_mode_on).isChecked());

		h.menu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
		// Stopping brings the play control back, just as a pause does.
		h.menu().performIdentifierAction(R.id.stop, 0);
		h.idle(0);
		assertTrue(h.service.isStopped());
		assertTrue(h.shown(R.id.play) && !h.shown(R.id.pause));
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		// Tags are set on the asset the first track plays from, so the sheet can show them.
		h.tag("Audio504224/low_tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Tones");
		h.tag("Audio504224/low_tone.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

		AlertDialog sheet = h.trackInfo(0);
		assertEquals("Low Tone", text(sheet, R.id.title_text));
		assertEquals("Mivorio Tones", text(sheet, R.id.artist_text));
		assertEquals("2021", text(sheet, R.id.year_text));
		// No album tag was set, so the album line is hidden.
		assertFalse(sheet.findViewById(R.id.album_text).isShown());
		// The description comes from the track itself, because no tag supplies one.
		assertEquals("A sine tone at 330 Hz", text(sheet, R.id.description_text));

		// Closed and asked again for another track, the sheet shows that track.
		sheet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The queued dismissal must run before a second sheet is asked for.
		h.idle(0);
		assertEquals("Middle Tone", text(h.trackInfo(1), R.id.title_text));
	}

	@Test
	public void ringtoneAsksForThePermissionsThenSetsTheTrack() throws Exception {
		// The flow needs external storage mounted and write-settings access denied at first, so
		// the app starts by asking to open the system setting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = h.app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		h.pick(2, "Set as ringtone");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("To set the sound, allow this app to modify system settings.", text(ask, android.R.id.message));
		// Accepting starts the platform's write-settings screen, and the test returns that
		// screen's result below.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		h.idle(0);
		Intent settings = shadowOf(h.screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Granting the mode and returning RESULT_OK moves the flow on to the storage permission
		// request.
		shadowOf(h.screen).receiveResult(settings, Activity.RESULT_OK, null);
		String[] storage = shadowOf(h.screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
		shadowOf(h.app).grantPermissions(storage);
		// The test delivers the grant itself, with request code 1, because Robolectric does not
		// answer permission requests.
		h.screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});

		Intent set = shadowOf(h.app).getNextStartedService();
		// Robolectric only records started services, so the test builds SetRingtoneService with
		// the started intent.
		Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
		// The ringtone may be set after startCommand returns, so the test polls until a default
		// ringtone URI exists.
		h.await(() -> RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE) != null);
		try (Cursor ringtone = h.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(h.app,
				RingtoneManager.TYPE_RINGTONE), new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null);
				InputStream asset = h.app.getAssets().open("Audio504224/high_tone.ogg")) {
			assertTrue(ringtone.moveToFirst());
			// Column 0 is the TITLE asked for in the projection, and column 1 is the DATA path.
			assertEquals("High Tone", ringtone.getString(0));
			// The entry's file, in the Ringtones folder, holds the asset's bytes.
			File file = new File(ringtone.getString(1));
			assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void shareSendsTheTrack() {
		// Share is reached from the row's own menu, picked by its label.
		h.pick(1, "Share");
		Intent share = shadowOf(h.screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Middle Tone", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsHome() {
		// Up is enabled on the action bar; pressing it starts the main screen and finishes this
		// one.
		assertTrue((h.screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(h.screen).clickMenuItem(android.R.id.home);
		assertEquals(MivorioMainActivity.class.getName(), shadowOf(h.screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(h.screen.isFinishing());
	}
}
