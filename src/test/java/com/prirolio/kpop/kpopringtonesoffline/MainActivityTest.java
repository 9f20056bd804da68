/*
 * Starts the main screen under Robolectric, checks that its list holds seven entries with "Bells"
 * in the second row, and taps that row to confirm it starts the Audio260622 screen.
 */
package com.prirolio.kpop.kpopringtonesoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is taken as the first child of the content frame, so this relies on the
        // activity setting the ListView directly as its content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(7, list.getCount());
        TextView row = (TextView) list.getChildAt(1);
        assertEquals("Bells", row.getText().toString());
        // Position 1 and id 1 run the item click listener without a touch; Robolectric records the
        // started intent instead of launching it, and getNextStartedActivity returns it.
        list.performItemClick(row, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.prirolio.kpop.kpopringtonesoffline.Audio260622",
                started.getComponent().getClassName());
    }
}
