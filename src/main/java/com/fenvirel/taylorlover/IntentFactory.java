package com.fenvirel.taylorlover;

import android.net.Uri;

/**
 * Makes the Uris that links hand to other apps.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * Hands on the Uri it is given. The code is the caller's own and is not read here.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /**
     * The Uri another app is given for a link the WebView does not load: its scheme in lower case.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
