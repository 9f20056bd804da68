/*
 * Builds the Audio260625 playlist from its resource arrays, binds it through PlaylistAdapter to a
 * RecyclerView, and checks the rendered rows, how taps and long presses reach the two listener
 * lambdas, the bounds of getItem and clearing the list with a null playlist. Both listeners append
 * to one list, so a single assertion checks their order and arguments.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The list as a screen sets it up: a RecyclerView with the adapter on the screen's row layout,
 * the screen being both the tap and the context-menu listener.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsTheRowsAndPassesTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(activity);
        builder.path = "Audio260625/playlist_741929_702704_260625";
        Playlist playlist = builder.fromResources(activity, R.array.Audio260625_track_files,
                R.array.Audio260625_track_titles, R.array.Audio260625_track_descriptions,
                R.array.Audio260625_track_types).build();
        // Callbacks are recorded in the order they fire; the menu lambda appends whether the menu
        // it got was non-null.
        final List<String> calls = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                position -> calls.add("tap " + position),
                (menu, position) -> calls.add("menu " + position + (menu != null)),
                playlist, R.layout.audio_list_row_audio260625);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling the main looper lets the RecyclerView run its pending layout, so its children
        // exist before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Three children matches the three tracks the Audio260625 arrays give, as
        // PlaylistManagerTest also expects for "25".
        assertEquals(3, recycler.getChildCount());
        View row = recycler.getChildAt(1);
        assertEquals(playlist.getItem(1).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(playlist.getItem(1).description,
                ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        row.performClick();
        row.performLongClick();
        // "menu 1true" is position 1 followed by the non-null flag; the order shows the tap
        // callback ran before the context-menu one.
        assertEquals("[tap 1, menu 1true]", calls.toString());

        assertEquals(playlist.getItem(2), adapter.getItem(2));
        // Out-of-range positions give null rather than throwing: 3 is one past the last of three
        // rows, -1 is below the first.
        assertNull(adapter.getItem(3));
        assertNull(adapter.getItem(-1));
        // With a null playlist the adapter reports no rows, so after another layout pass the
        // RecyclerView holds no children and even position 0 gives null.
        adapter.setPlaylist(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recycler.getChildCount());
        assertNull(adapter.getItem(0));
    }
}
