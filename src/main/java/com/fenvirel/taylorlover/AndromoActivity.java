package com.fenvirel.taylorlover;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate sets the screen's layout through setContentView(), then
 * shows the action bar when the screen wants one, with Up when the screen can go back to a parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go Up to: one of this app's screens lies below
     * it in its task, as when an internal link opened it. A screen started from the launcher has
     * none.
     */
    public static class ParentChecker {
        /** The style names the screen's navigation look; this app's screens all pass "material". */
        public boolean isReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Told the colours picked for the toolbar; -1 where none was picked. */
    protected void onToolbarSwatchReady(int containerColor, int backgroundColor) {
    }

    /** Runs when ads may load after the screen has started. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** The title shown in the action bar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends the options menu that the screen inflated with the given inflater. The flag asks for
     * menu items of the base screen, and this base adds none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes back to the parent screen below this one. */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
