/*
 * Ad stand-in: the app's ad service is not part of it. Shows no ad; the ad layout stays empty.
 */
package com.fenvirel.taylorlover;

import android.app.Activity;
import android.widget.LinearLayout;

public final class ContentAds {

    private ContentAds() {
    }

    public static void show(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
