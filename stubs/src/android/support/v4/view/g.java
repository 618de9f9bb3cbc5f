/*
 * Stand-in under an obfuscated support-library name that no registry serves: shows and hides a
 * progress wheel in place of a menu item, through the item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Hides the item's progress. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    /** Shows the item's progress. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.fenvirel.taylorlover.R.layout.menu_item_progress);
    }
}
