package net.mivorio.dev628627.app944299;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its locator (an asset file name under the playlist's folder, or a URL) and
 * its type.
 */
public class AudioItem implements Parcelable {

	/**
	 * The values of the screens' {@code *_track_types} arrays: an asset file, a remote file, a live stream, or a
	 * podcast feed whose items' enclosures become FILE tracks when the playlist is expanded.
	 */
	public enum TrackType {
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		boolean isExpandable() {
			return this == PODCAST;
		}
	}

	/**
	 * artist, album and year are not set by the constructor and stay null until assigned.
	 */
	public String title;
	public String description;
	public String url;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	AudioItem(String title, String description, String url, TrackType type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}

	/** A placeholder that is the same as no real track. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file, which the cache can download (a live stream has no end to download). */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/** The locator is a web address, worth sharing with the track. */
	public boolean hasLink() {
		// This is true for FILE, STREAM and PODCAST.
		return type != TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		// Description, artist, album and year are ignored, so two items with the same type, URL
		// and title count as the same track.
		return other != null && type == other.type && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
	}

	public static boolean equal(AudioItem a, AudioItem b) {
		// Two nulls are equal, and a null is never equal to an item.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		// type must not be null. Its name is stored, so the reader's valueOf needs the same
		// constant names.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads match the write order: title,
			// description, url, type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
