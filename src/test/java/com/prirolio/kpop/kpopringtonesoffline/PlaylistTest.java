/*
 * Checks Playlist and AudioItem directly on the five-track Audio260622 playlist: a JSON save and
 * load keeps modes, player state, cursor and item tags; a missing file and a non-JSON file fail in
 * different ways; a folder entry expands into asset tracks; the cursor moves according to the
 * repeat mode; and an AudioItem survives a Parcel.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The playlist model the managers and screens rest on: the JSON file, folder expansion and the
 * cursor rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Built in the order the screens use: path, then fromResources, then source and id, then
     * build.
     */
    private Playlist bells() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio260622/playlist_741929_702704_260622";
        expander = expander.fromResources(app, R.array.Audio260622_track_files, R.array.Audio260622_track_titles,
                R.array.Audio260622_track_descriptions, R.array.Audio260622_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.id = "com.prirolio.kpop.kpopringtonesoffline.Audio260622";
        return expander.build();
    }

    @Test
    public void jsonRoundTripKeepsWhatTheScreensReadBack() throws Exception {
        Playlist saved = bells();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playerState = AudioService.PlayerState.Paused;
        // A non-zero index shows that the cursor is stored, not reset to 0 on load.
        saved.setCurrentIndex(3);
        AudioItem tagged = saved.getItem(1);
        tagged.artist = "Tone Maker";
        tagged.album = "Bells";
        tagged.year = "2026";
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(saved);
        out.save(app, "p.json");
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(app, "p.json");
        Playlist loaded = in.toPlaylist(app);

        assertFalse(in.isFailed());
        // The timestamp written on save comes back unchanged.
        assertEquals(out.timestamp, in.timestamp);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.name, loaded.name);
        // The folder comes from the first segment of the path, which is not written separately
        // here.
        assertEquals("Audio260622", loaded.folder);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlayerState.Paused, loaded.playerState);
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i), b = loaded.getItem(i);
            assertEquals(a.title, b.title);
            assertEquals(a.description, b.description);
            assertEquals(a.uri, b.uri);
            assertEquals(a.type, b.type);
            assertEquals(a.artist, b.artist);
            assertEquals(a.album, b.album);
            assertEquals(a.year, b.year);
        }
        assertEquals("Tone Maker", loaded.getItem(1).artist);
    }

    @Test
    public void missingFileThrowsAndOtherContentFails() throws Exception {
        try {
            // A missing file throws FileNotFoundException out of load.
            new Playlist.PlaylistFile().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("<html/>".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            // Content that is not JSON throws IOException and also marks the file failed, after
            // which toPlaylist gives null.
            file.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
        }
        assertTrue(file.isFailed());
        assertNull(file.toPlaylist(app));
    }

    @Test
    public void aFolderEntryBecomesOneAssetTrackPerMp3() {
        Playlist playlist = bells();
        // Item 4 comes from the folder entry: uri "more/bell_5.mp3", title the file name without
        // ".mp3", "bell_5".
        assertEquals(5, playlist.size());
        AudioItem item = playlist.getItem(4);
        assertEquals("more/bell_5.mp3", item.uri);
        assertEquals("bell_5", item.title);
        assertTrue(item.isAsset());
        assertTrue(Playlist.isExpandable(app, R.array.Audio260622_track_types, R.array.Audio260622_track_files));
        // The 260619 arrays, the three-track set in PlaylistManagerTest, are not expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio260619_track_types, R.array.Audio260619_track_files));
    }

    @Test
    public void cursorFollowsTheRepeatMode() {
        Playlist playlist = bells();
        // From index 0, previous wraps to the last index 4; a manual next from 4 wraps to 0 and
        // returns true.
        playlist.previous();
        assertEquals(4, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(4);
        // Under the default repeat mode, a track completing at the last index returns false; under
        // ONE_TRACK it returns true and the cursor stays on 4.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertTrue(playlist.isCurrentIndex(4));
        AudioItem current = playlist.getCurrentItem();
        // Shuffling keeps the current item current, and indexOfUri finds it at the new current
        // index.
        playlist.shuffle();
        assertEquals(current, playlist.getCurrentItem());
        assertEquals(playlist.getCurrentIndex(), playlist.indexOfUri(current.uri));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = bells().getItem(4);
        item.year = "2026";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so CREATOR reads what was just written, not from the end of the
        // data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals(item.description, copy.description);
        assertEquals("2026", copy.year);
    }
}
