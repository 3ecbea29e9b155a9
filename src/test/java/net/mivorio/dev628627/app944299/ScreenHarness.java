package net.mivorio.dev628627.app944299;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs a playlist screen as the app does: its bindService gets a real AudioService built by Robolectric, and the
 * intents it starts for AudioService are handed to that service as the system would. The MediaPlayer shadow stands
 * in for the decoder: every track plays for 2 s.
 */
final class ScreenHarness<A extends Activity> {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built before the screen, so its binder exists when the screen binds during setup.
	 */
	final ServiceController<AudioService> serviceController = Robolectric.buildService(AudioService.class).create();
	final AudioService service = serviceController.get();
	final ActivityController<A> controller;
	final A screen;

	ScreenHarness(Class<A> screenClass) {
		this(screenClass, null);
	}

	/** Opens the screen with this intent (null: as the home screen opens it). */
	ScreenHarness(Class<A> screenClass, Intent intent) {
		// Every source lasts 2000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Must be set before setup, because setup is where the screen calls bindService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		// Hands the service what the screen started during setup.
		idle(0);
	}

	/** Closes the screen and its service, so that none of their receivers outlives the test. */
	void close() {
		// Runs the screen's lifecycle to its end before the bound service is destroyed.
		controller.pause().stop().destroy();
		serviceController.destroy();
	}

	/** Hands AudioService the intents started for it, then runs the main looper for ms. */
	void idle(long ms) {
		// Stops at the first intent for another service. That intent and all behind it stay
		// queued.
		for (Intent started; (started = shadowOf(app).peekNextStartedService()) != null
				&& AudioService.class.getName().equals(started.getComponent().getClassName()); ) {
			service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		}
		// idleFor advances the looper's clock, so posts delayed up to ms also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets background work (lookups, services' threads) finish, for at most 10 s. */
	void await(BooleanSupplier done) throws InterruptedException {
		// Returns quietly after 10 s. The caller's asserts then fail on the unfinished state.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			idle(0);
		}
	}

	/** Taps a view of the screen and lets the app react. */
	void click(int id) {
		screen.findViewById(id).performClick();
		idle(0);
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The row of the list at position. */
	View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only rows that are laid out have a holder. Other positions give null and fail here.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	/** Long-presses a row and picks the item with this title in its context menu. */
	void pick(int position, String item) {
		row(position).performLongClick();
		// The row's context menu shows as the latest alert dialog's list.
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Clicks every item with that title. If none matches, nothing is clicked.
			if (item.equals(menu.getItemAtPosition(i).toString())) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			}
		}
		idle(0);
	}

	/** The options menu, as the toolbar holds it. */
	Menu menu() {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Picks Track info on the row and returns the track-info sheet once it shows. */
	AlertDialog trackInfo(int position) throws InterruptedException {
		pick(position, "Track info");
		// Waits until the latest dialog is a showing AlertDialog, opened once the lookup's result
		// arrives.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Gives an asset a tag. The retriever's shadow stands in for the decoder: it knows the asset by its place. */
	void tag(String asset, int key, String value) throws IOException {
		// Names a descriptor by its offset. Every openFd of one asset then gives the same source,
		// so a tag set here is found when the screen opens the asset again.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try (AssetFileDescriptor file = app.getAssets().openFd(asset)) {
			ShadowMediaMetadataRetriever.addMetadata(
					DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), key, value);
		}
	}
}
