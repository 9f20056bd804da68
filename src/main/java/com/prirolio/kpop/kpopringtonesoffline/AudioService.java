package com.prirolio.kpop.kpopringtonesoffline;

/**
 * The player service. Here only the player states and the hand-over of the playlist that a
 * playlist manager has just loaded or expanded.
 */
public class AudioService {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/**
	 * The playlist last handed over by a playlist manager (written on its worker thread).
	 */
	static volatile Playlist managerPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		managerPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		managerPlaylist = playlist;
	}
}
