/*
 * Starts the audio screen through ScreenHost with the launcher's explicit intent and checks what a
 * user first sees. That means the action bar title, one list row for each configured track title
 * with that title in it, the visible play button and seek bar, and a running AudioService.
 */
package com.fenvirel.taylorlover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each screen starts as the launcher starts it, with the host doing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    @Test
    public void audioScreenStartsWithTitleTracksAndPlayerControls() {
        Audio573379 screen = ScreenHost.start(Audio573379.class,
                new Intent(RuntimeEnvironment.getApplication(), Audio573379.class)).get();
        assertEquals(screen.getString(R.string.Audio573379_activity_title),
                screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio573379_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // The child count matches the item count only when every row is laid out, so all rows must
        // fit on the screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(texts(list.getChildAt(i)).contains(titles[i]));
        }
        assertTrue(screen.findViewById(R.id.play).isShown());
        assertTrue(screen.findViewById(R.id.seekbar).isShown());
        assertNotNull(ScreenHost.service(AudioService.class));
    }

    /**
     * Collects the text of every TextView under view, depth-first and each followed by a newline,
     * so contains can find a title in any nested child.
     */
    private static String texts(android.view.View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) s.append(texts(g.getChildAt(i)));
        }
        return s.toString();
    }
}
