package com.prirolio.kpop.kpopringtonesoffline;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index, -1 for none), the shuffle and repeat
 * modes and the player state. PlaylistExpander builds it from a screen's four track arrays and
 * PlaylistFile keeps it as JSON in the app's private files.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * MANUAL is the user's next; TRACK_COMPLETED the end of a track, which honours the repeat mode.
	 */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/**
	 * id: the owning screen's class name; name: the playlist path; folder: the asset folder, the
	 * path before its last '/'.
	 */
	public String id, name, folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * Metadata the playlist managers carry from the current playlist onto the expanded one.
	 */
	public String tag, info, extras, playlistFileCreatedAt, playlistFileCreatedAtDate, lastSavedBy,
			lastModifiedAt, imagesUrl, audioUrl, thumbsUrl, sortKey, title, description, trackOrder,
			trackLimit, groupOrder, groupLimit, artwork, author, category, artist, album;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	/**
	 * Null when the index is out of range.
	 */
	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public synchronized boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * The same playlist (the same id), whatever its instance or order.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * The same items in the same order, so a list shuffled already is not shuffled again.
	 */
	public synchronized boolean hasSameOrder(Playlist other) {
		return other != null && items.equals(other.items);
	}

	public boolean equalsPlaylist(Object other) {
		return this == other;
	}

	public synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public synchronized void previous() {
		if (!items.isEmpty()) {
			currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		}
	}

	/**
	 * Moves to the next track, wrapping at the end unless a track completed with repeat off; a
	 * completed track stays current with ONE_TRACK. Returns false when there is no track to go on
	 * with.
	 */
	public synchronized boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Puts the items in random order; the current item stays current.
	 */
	public synchronized void shuffle() {
		AudioItem current = getItem(currentIndex);
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * True when the track types array holds a "folder" entry, which the playlist manager expands.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains("folder");
	}

	/**
	 * Called by the screens before they compare playlists; there is nothing to prepare.
	 */
	public static void prepare() {
	}

	private static String folderOf(String path) {
		return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
	}

	/**
	 * Builds a playlist from the four parallel track arrays: in a screen from its resources
	 * (fromResources), in a playlist manager with expand, where each "folder" entry becomes one
	 * asset track per .mp3 in assets/folder/entry/. The expander can be cancelled from another
	 * thread.
	 */
	public static class PlaylistExpander {
		/**
		 * The playlist path, "folder/name".
		 */
		public String path, id;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String tag, info, extras, playlistFileCreatedAt, playlistFileCreatedAtDate, lastSavedBy,
				lastModifiedAt, imagesUrl, audioUrl, thumbsUrl, sortKey, title, description, trackOrder,
				trackLimit, groupOrder, groupLimit, artwork, author, category, artist, album;

		private final Context context;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started, finished, cancelled, failed;

		public PlaylistExpander(Context context) {
			this.context = context;
		}

		public PlaylistExpander(Context context, String id, String name) {
			this.context = context;
			this.id = id;
			this.path = name;
		}

		public PlaylistExpander fromResources(Context context, int files, int titles, int descs, int types) {
			return expand(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
					context.getResources().getStringArray(descs), context.getResources().getStringArray(types));
		}

		/**
		 * Adds the tracks; a folder that cannot be listed makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
			started = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromToken(types[i]);
				if (type != AudioItem.TrackType.FOLDER) {
					items.add(new AudioItem(titles[i], descs[i], files[i], type));
					continue;
				}
				try {
					for (String file : context.getAssets().list(folderOf(path) + "/" + files[i])) {
						if (file.endsWith(".mp3")) {
							items.add(new AudioItem(file.substring(0, file.length() - 4), descs[i],
									files[i] + "/" + file, AudioItem.TrackType.ASSET));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			finished = true;
			return this;
		}

		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = path;
			playlist.folder = folderOf(path);
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.tag = tag; playlist.info = info; playlist.extras = extras;
			playlist.playlistFileCreatedAt = playlistFileCreatedAt; playlist.playlistFileCreatedAtDate = playlistFileCreatedAtDate;
			playlist.lastSavedBy = lastSavedBy; playlist.lastModifiedAt = lastModifiedAt;
			playlist.imagesUrl = imagesUrl; playlist.audioUrl = audioUrl; playlist.thumbsUrl = thumbsUrl; playlist.sortKey = sortKey;
			playlist.title = title; playlist.description = description;
			playlist.trackOrder = trackOrder; playlist.trackLimit = trackLimit; playlist.groupOrder = groupOrder; playlist.groupLimit = groupLimit;
			playlist.artwork = artwork; playlist.author = author; playlist.category = category;
			playlist.artist = artist; playlist.album = album;
			return playlist;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * A playlist's JSON file in the app's private files, with the time it was saved (timestamp,
	 * ms). load throws FileNotFoundException for a missing file, and an IOException that leaves
	 * the file failed for content that is no playlist, so the managers record ERROR_LOADING. A load can be cancelled from another thread through cancelMode.
	 */
	public static class PlaylistFile {
		public enum CancelMode { CANCEL }

		public volatile CancelMode cancelMode;
		public long timestamp;

		private Playlist playlist;
		private volatile boolean started, finished, failed;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			started = true;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject entry = array.getJSONObject(i);
					AudioItem item = new AudioItem(entry.optString("title", null), entry.optString("description", null),
							entry.optString("uri", null), AudioItem.TrackType.valueOf(entry.getString("type")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					items.add(item);
				}
				playlist = new Playlist(items);
				playlist.id = json.optString("id", null);
				playlist.name = json.optString("name", null);
				playlist.folder = json.optString("folder", null);
				if (json.has("source")) {
					playlist.source = PlaylistSource.valueOf(json.getString("source"));
				}
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
				playlist.currentIndex = json.getInt("currentIndex");
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
				throw new IOException(e);
			} finally {
				finished = true;
			}
		}

		public void save(Context context, String filename) throws IOException {
			started = true;
			byte[] data = toJson().toString().getBytes("UTF-8");
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(data);
			} finally {
				finished = true;
			}
		}

		private JSONObject toJson() throws IOException {
			try {
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("description", item.description)
							.put("uri", item.uri).put("type", item.type));
				}
				timestamp = System.currentTimeMillis();
				return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("folder", playlist.folder).put("source", playlist.source)
						.put("shuffleMode", playlist.shuffleMode).put("repeatMode", playlist.repeatMode)
						.put("playerState", playlist.playerState).put("currentIndex", playlist.getCurrentIndex())
						.put("items", array);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * The loaded playlist.
		 */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isFailed() {
			return failed;
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}
}
