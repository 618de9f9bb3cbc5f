/*
 * Checks under Robolectric how the Html152140 screen's action bar depends on whether the screen is
 * the task root. open() sets the root flag and then runs setup, and up() reads the home-as-up
 * display option. The test expects a shown bar with no up arrow at the root, and otherwise an up
 * arrow whose click finishes the screen.
 */
package com.fenvirel.taylorlover;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AndromoActivityTest {

    static Html152140 open(boolean taskRoot) {
        ActivityController<Html152140> screen = Robolectric.buildActivity(Html152140.class);
        // The flag is set before setup() so that creating the screen already sees it.
        shadowOf(screen.get()).setIsTaskRoot(taskRoot);
        return screen.setup().get();
    }

    static boolean up(Html152140 screen) {
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void actionBarShowsAndUpLeadsBackOnlyWhenOpenedFromAnotherScreen() {
        Html152140 started = open(true);
        assertTrue(started.getSupportActionBar().isShowing());
        assertFalse(up(started));

        Html152140 linked = open(false);
        assertTrue(up(linked));
        shadowOf(linked).clickMenuItem(android.R.id.home);
        assertTrue(linked.isFinishing());
    }
}
