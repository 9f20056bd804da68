/*
 * Holds one playlist track and carries it between components as a Parcelable. TrackType ties each
 * type to a text token that fromToken looks up. Tracks count as the same when their type, uri and
 * title match. writeToParcel and CREATOR must write and read the fields in the same order.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its uri (an asset name relative to the playlist folder, a
 * file path or a URL) and its type.
 */
public class AudioItem implements Parcelable {
	public enum TrackType {
		ASSET("asset"), FILE("file"), STREAM("stream"), LIVE_STREAM("live"), FOLDER("folder");

		private final String token;

		TrackType(String token) {
			this.token = token;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * The type of a token of the track types array, or null for an unknown token.
		 */
		public static TrackType fromToken(String token) {
			// A linear, case-sensitive scan: "live" gives LIVE_STREAM, while "Live" or null falls
			// through to null.
			for (TrackType type : values()) {
				if (type.token.equals(token)) {
					return type;
				}
			}
			return null;
		}
	}

	public String title, artist, album, year, description, uri;
	public TrackType type;

	AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem(null, null, null, null);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return type == TrackType.STREAM || type == TrackType.LIVE_STREAM;
	}

	public boolean hasShareableUrl() {
		return type == TrackType.STREAM || type == TrackType.LIVE_STREAM;
	}

	/**
	 * Artist, album, year and description are ignored; TextUtils.equals counts two null uris or
	 * titles as equal.
	 */
	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null a against a non-null b is not.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(uri);
		// The enum goes as a Serializable and comes back by a cast; a null type stays null.
		dest.writeSerializable(type);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The title is read first, through the constructor, then the rest in writeToParcel's
			// order; reordering either side shifts every field.
			AudioItem item = new AudioItem(in.readString(), null, null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			item.type = (TrackType) in.readSerializable();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
