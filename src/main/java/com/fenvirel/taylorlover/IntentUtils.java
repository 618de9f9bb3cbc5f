package com.fenvirel.taylorlover;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links: internal links on screens of this app, the rest in other apps.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Opens the screen that an internal link names, e.g. andromo://Audio573379, among the screens
     * of R.array.activity_000_classes. A path is handed on as the page to show
     * (andromo://Html152140/index.html gives NAVIGATION_PAGE "/index.html"). False when the link
     * names no such screen.
     */
    public static boolean openUri(Context context, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }
        for (String className : context.getResources().getStringArray(R.array.activity_000_classes)) {
            if (className.substring(className.lastIndexOf('.') + 1).equalsIgnoreCase(screen)) {
                Intent intent = new Intent().setClassName(context, className);
                String page = uri.getPath();
                if (page != null && page.length() > 1) {
                    intent.putExtra("com.fenvirel.taylorlover.NAVIGATION_PAGE", page);
                }
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Views the URL in another app; throws ActivityNotFoundException when none takes it.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * A message to the number of an sms or smsto link, with the text of its body parameter.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        String number = part;
        String body = null;
        int query = part.indexOf('?');
        if (query >= 0) {
            number = part.substring(0, query);
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    body = param.substring(5);
                }
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(number), null));
        if (body != null) {
            intent.putExtra("sms_body", Uri.decode(body));
        }
        return intent;
    }
}
