package net.mivorio.dev628627.app944299;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, repeat and shuffle modes and the player's state. Its id
 * ("Audio504224/playlist_…") names it; the part before the slash is its folder in assets/; its name is the class
 * name of the screen that shows it.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** Why the list moves on: the user asked for the next track, or the current one has played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Held while a playlist file is read or written. */
	private static final Object FILE_LOCK = new Object();

	public final String id;
	public final String name;
	public final String folder;
	public String author;
	public String imageUrl;
	public String description;
	public String link;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.State playerState = AudioService.State.Stopped;
	private final List<AudioItem> items;
	private int currentIndex;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		int slash = id != null ? id.lastIndexOf('/') : -1;
		// The folder is the id up to its last slash, so "Audio504224/playlist_x" gives
		// "Audio504224". A null id, one with no slash, or one with only a leading slash gives "".
		this.folder = slash > 0 ? id.substring(0, slash) : "";
		// The list is kept as given; build and load each pass in a list of their own.
		this.items = items;
		// An empty list has no current track: -1, the same value setCurrentIndex uses for none.
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** True when the arrays hold an entry that is expanded when the list is built: a podcast feed. */
	public static boolean isExpandable(Context context, int typesArray, int filesArray) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArray);
		String[] files = resources.getStringArray(filesArray);
		for (int i = 0; i < types.length; i++) {
			// types and files are parallel; files must be at least as long. valueOf throws for a
			// name that is no TrackType, and an entry with an empty file does not count.
			if (AudioItem.TrackType.valueOf(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/** Waits until no playlist file is being read or written on a manager's thread. */
	public static void sync() {
		// Returns as soon as no read or write holds the lock; a read or write may start right
		// after.
		synchronized (FILE_LOCK) {
			// taking the lock is the wait
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// With duplicates, the first track that isSameAs the given one wins.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so indexOf(null) finds the first track
			// without a URL.
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Any index out of range, including any index on an empty list, means no current track.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrent(int index) {
		// -1 is never current, even while currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Puts the tracks in a random order, the current one first, so that every other track follows it once. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		// The whole list is shuffled and the current track then moved to the front. With B
		// current, a shuffle to C A B becomes B C A. With no current track, the index stays -1.
		Collections.shuffle(items);
		if (current != null) {
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next track: after a completed track, ONE_TRACK repeats it; at the end the list starts again
	 * unless repeat is OFF. False when there is no next track.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK stays on the track only after it completes; a manual next still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		// From -1 the first step lands on 0. With 3 tracks at index 2 there is no next: OFF
		// returns false, and the other modes go back to 0.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.OFF) {
			return false;
		}
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track; at the start, to the last one unless repeat is OFF. False when it stays. */
	public boolean previous() {
		// From -1 (no current track), previous goes to the last track unless repeat is OFF.
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (items.isEmpty() || repeatMode == RepeatMode.OFF) {
			return false;
		}
		currentIndex = items.size() - 1;
		return true;
	}

	/** The same list (by id), whichever instance or order. */
	public boolean sameAs(Playlist other) {
		// Lists with no id are only the same when they are one instance.
		return other == this || other != null && id != null && id.equals(other.id);
	}

	/** The same list with the same tracks in the same order. */
	public boolean matches(Object other) {
		// Compares the id, then the URLs in order; titles and other fields are not compared.
		return other == this || other instanceof Playlist && sameAs((Playlist) other) && sameOrder((Playlist) other);
	}

	public boolean sameOrder(Playlist other) {
		// Lengths are compared first, so getUrl never reads past the other list.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!TextUtils.equals(getUrl(i), other.getUrl(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a Playlist: the screens from their resource arrays, the managers by expanding the arrays, where a
	 * podcast feed is fetched and its items become tracks. Cancellable from another thread.
	 */
	public static class PlaylistExpander {
		/** The namespace of a podcast feed's itunes: tags. */
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		/** The playlist's id. */
		public String key;
		/** The class name of the screen that shows the playlist: the playlist's name. */
		public String className;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String author;
		public String imageUrl;
		public String description;
		public String link;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * pending until addTracks starts and running while it works. These flags and cancelled are
		 * volatile because other threads read or set them.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;
		/**
		 * The feed being read, kept so that cancel can disconnect it from another thread.
		 */
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			// The screen's own class name becomes the playlist's name; the id stays null, so the
			// folder is "".
			this(null, context.getClass().getName());
		}

		public PlaylistExpander(String id, String name) {
			key = id;
			className = name;
		}

		public PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
					resources.getStringArray(descriptions), resources.getStringArray(types));
		}

		/** Adds one track for each entry of the parallel arrays, or a podcast feed's tracks for a PODCAST entry. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Marked as begun before the first entry; finally clears running even when a feed
			// fails.
			pending = false;
			running = true;
			try {
				// files, titles, descriptions and types are parallel arrays. A cancel is seen
				// between entries, and valueOf throws IllegalArgumentException for an unknown
				// type.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
					if (type.isExpandable()) {
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				// One failed feed stops the remaining entries, and build then returns null; tracks
				// already read are never built.
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		private void addFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
			// Published before the cancelled check. A cancel after this can disconnect the feed,
			// and one before it is seen by the check.
			connection = feed;
			try {
				if (cancelled) {
					return;
				}
				// Only 200 is accepted; any other status fails the expansion.
				if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + feed.getResponseCode() + " for " + url);
				}
				XmlPullParser parser = Xml.newPullParser();
				// With a null encoding, the parser takes it from the feed itself.
				parser.setInput(feed.getInputStream(), null);
				AudioItem item = null;
				boolean inImage = false;
				// The cancel flag is checked between events, so the parse ends at the next event.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// getName is null for text events; only start and end tags are looked at.
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							// A new track has no URL until an enclosure gives it one.
							item = new AudioItem("", "", null, AudioItem.TrackType.FILE);
						} else if ("image".equals(tag)) {
							inImage = true;
						} else if (item != null) {
							if ("enclosure".equals(tag)) {
								// The enclosure's url attribute is the audio file; when it is
								// missing, the value is null and the item is dropped.
								item.url = parser.getAttributeValue(null, "url");
							} else if ("title".equals(tag)) {
								item.title = parser.nextText();
							} else if ("description".equals(tag)) {
								item.description = parser.nextText();
							}
						} else if (inImage) {
							if ("url".equals(tag)) {
								imageUrl = parser.nextText();
							}
						} else if ("description".equals(tag)) {
							description = parser.nextText();
						} else if ("link".equals(tag) && "".equals(parser.getNamespace())) {
							link = parser.nextText();
						} else if ("author".equals(tag) && ITUNES.equals(parser.getNamespace())) {
							author = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG) {
						if ("item".equals(tag)) {
							// Items without a URL are dropped, so there can be fewer tracks than
							// items in the feed.
							if (item != null && !TextUtils.isEmpty(item.url)) {
								items.add(item);
							}
							// Cleared so that tags after the item are read as the channel's.
							item = null;
						} else if ("image".equals(tag)) {
							inImage = false;
						}
					}
				}
			} finally {
				// Cleared first, so cancels from here on do not reach this connection. disconnect
				// runs on every exit, including the early return.
				connection = null;
				feed.disconnect();
			}
		}

		/** The playlist, or null when a feed could not be read or the expansion was cancelled. */
		public Playlist build() {
			// A cancel also drops the tracks read before it.
			if (failed || cancelled) {
				return null;
			}
			// The playlist gets a copy of items, so later addTracks calls do not change it.
			Playlist playlist = new Playlist(key, className, new ArrayList<>(items));
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.link = link;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}

		/** Stops the expansion, also in the middle of reading a feed. */
		public void cancel() {
			cancelled = true;
			// Read once into a local, because the reading thread may clear the field at any time.
			HttpURLConnection feed = connection;
			if (feed != null) {
				// A feed in progress is disconnected as well; the flag alone is seen only between
				// entries and between parse events.
				feed.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private files, with the time it was written.
	 * Cancellable from another thread by setting {@link #cancelMode}.
	 */
	public static class PlaylistFile {
		public enum CancelMode { CANCEL }

		/**
		 * Set from another thread; load checks it between buffers.
		 */
		public volatile CancelMode cancelMode;
		/** When the file was written, in ms; -1 when unknown. */
		public long timestamp = -1;
		private Playlist playlist;
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean failed;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a cancel stops the reading and leaves the load failed. */
		public void load(Context context, String filename) throws IOException {
			pending = false;
			running = true;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Held only while the file is read, so sync waits for the read but not for the
				// parsing.
				synchronized (FILE_LOCK) {
					try (InputStream in = context.openFileInput(filename)) {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1; ) {
							// A cancel returns without throwing and without a playlist; isFailed
							// tells the caller, and the lock is released on return.
							if (isCancelled()) {
								failed = true;
								return;
							}
							bytes.write(buffer, 0, n);
						}
					}
				}
				// UTF-8, the encoding that save writes.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				List<AudioItem> items = new ArrayList<>();
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// title and description fall back to "" when absent, and a null saved by save
					// is absent, since put with null leaves the key out. url and type are
					// required: a missing one fails the load.
					AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
							track.getString("url"), AudioItem.TrackType.valueOf(track.getString("type")));
					// With a null default, a null artist, album or year comes back null.
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				// A null id or name also comes back null, which gives the folder "".
				playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
				playlist.author = json.optString("author", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.description = json.optString("description", null);
				playlist.link = json.optString("link", null);
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
				// An index out of range, say 5 in a 3-track list, leaves no current track (-1).
				playlist.setCurrentIndex(json.getInt("currentIndex"));
				// A file without a timestamp leaves -1.
				timestamp = json.optLong("timestamp", -1);
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
				throw new IOException(filename + " is not a playlist", e);
			} catch (IOException e) {
				failed = true;
				throw e;
			} finally {
				running = false;
			}
		}

		/** The playlist that load read. */
		public Playlist toPlaylist(Context context) {
			// Null when created without a playlist and no load has read one.
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			pending = false;
			running = true;
			try {
				JSONArray tracks = new JSONArray();
				// playlist must be set, by the constructor or a load, before save.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("url", item.url).put("type", item.type.name()).put("artist", item.artist)
							.put("album", item.album).put("year", item.year));
				}
				// The timestamp is the time of this save, not one carried over from a load.
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
						.put("name", playlist.name).put("author", playlist.author).put("imageUrl", playlist.imageUrl)
						.put("description", playlist.description).put("link", playlist.link)
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
						.put("items", tracks);
				// The JSON is built outside the lock; only the write holds it.
				synchronized (FILE_LOCK) {
					// MODE_PRIVATE replaces the file's whole content.
					try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
						out.write(json.toString().getBytes(StandardCharsets.UTF_8));
					}
				}
			} catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		/** The last load or save did not finish. */
		public boolean isFailed() {
			return failed;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}
	}
}
