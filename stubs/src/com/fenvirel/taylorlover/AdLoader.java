/*
 * Ad stand-in: the app's ad service is not part of it. Loads no ad; the ad layout stays empty.
 */
package com.fenvirel.taylorlover;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }
}
