package com.fenvirel.taylorlover;

import android.net.Uri;

/**
 * Tells the kinds of links on a page apart and turns them into text for messages.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /**
     * An internal link (scheme andromo) names a screen of this app.
     */
    public static boolean isInternalUri(Uri uri) {
        return "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The link as a reader sees it, with escaped characters decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * A tel link as the dialer takes it: tel:number, also from the tel://number form.
     */
    public static Uri toPhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            number = "";
        }
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * Web links (http and https) belong in the WebView.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A web address without its scheme and closing slash, e.g. "example.com/a" for
     * "https://example.com/a/".
     */
    public static String formatDisplayString(String displayString) {
        String text = displayString.replaceFirst("(?i)^https?://", "");
        if (text.endsWith("/")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
