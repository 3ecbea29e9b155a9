/*
 * Uses reflection on a playlist manager class to get its action prefix and its static playlist and
 * status accessors, and builds the intents a test sends to it. Each run creates a fresh manager,
 * starts the given intents on it in order, then polls until enough broadcasts have been recorded.
 * Broadcasts land in a list shared by all runs of one harness; run hands back a copy and empties
 * it.
 */
package net.mivorio.dev628627.app944299;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends a playlist manager its intents as startService does, on one instance, and collects its broadcasts as
 * "BROADCAST" or "BROADCAST STATUS". Calls the manager's statics under the names each file gives them.
 */
final class ManagerHarness {
	/**
	 * Extra names are shared by every manager, while actions and broadcasts use each manager's own
	 * prefix.
	 */
	static final String EXTRA = "net.mivorio.dev628627.app944299.PlaylistManager.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	final Class<? extends IntentService> manager;
	final String prefix;
	private final List<String> broadcasts = new ArrayList<>();

	ManagerHarness(Class<? extends IntentService> manager) throws Exception {
		this.manager = manager;
		// getActionPrefix is static, hence the null receiver.
		prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Cuts the prefix and "broadcast." (10 characters) off the action, so an ERROR
				// broadcast with status CANCELLED_LOADING is recorded as "ERROR
				// CANCELLED_LOADING".
				broadcasts.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	Intent intent(String action, String filename) {
		// The intent names the manager class explicitly. The filename may be null, as it is for
		// CANCEL.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	Intent expand(String filename) {
		// Every manager is given the same four Audio504224 resource arrays. SAVE_AFTER_EXPANDING
		// asks for a save after the expand, so one expand intent yields two broadcasts.
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio504224_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio504224_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio504224_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio504224_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the intents on a new manager and returns the broadcasts, once there are count of them. */
	List<String> run(int count, Intent... intents) throws InterruptedException {
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		for (Intent intent : intents) {
			// The intents queue on this one instance in the order given.
			controller.withIntent(intent).startCommand(0, 1);
		}
		// Broadcasts are delivered only while this loop idles the main looper. After 10 seconds it
		// stops and returns whatever has arrived, fewer than count if the manager fell short.
		for (long end = System.currentTimeMillis() + 10000; broadcasts.size() < count && System.currentTimeMillis() < end; ) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> sent = new ArrayList<>(broadcasts);
		broadcasts.clear();
		return sent;
	}

	void setPlaylist(Playlist playlist) throws Exception {
		call(new Object[]{playlist}, "setCurrentPlaylist", "setLastPlaylist");
	}

	Playlist getPlaylist() throws Exception {
		return (Playlist) call(new Object[0], "getCurrentPlaylist", "getLastPlaylist");
	}

	PlaylistStatus status() throws Exception {
		return (PlaylistStatus) call(new Object[]{app}, "getStoredStatus", "getStatus", "readStatus");
	}

	private Object call(Object[] args, String... names) throws Exception {
		// Searches the class, then each superclass, for a method with one of the given names and
		// the same number of parameters, and invokes it as a static. Parameter types are not
		// compared. If one class has two candidates, the winner follows getDeclaredMethods order.
		for (Class<?> type = manager; type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (Arrays.asList(names).contains(method.getName()) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(null, args);
				}
			}
		}
		// Names only the first alternative when nothing matched.
		throw new NoSuchMethodException(names[0]);
	}
}
