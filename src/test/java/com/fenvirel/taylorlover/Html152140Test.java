/*
 * Checks the HTML screen's WebView and its WebViewClient under Robolectric. open starts the
 * screen, passing a page extra only when one is given, and returns its WebView. Each test then
 * calls the client's callbacks directly, as the WebView would, and reads the loaded URL, started
 * intents, dialogs and toasts. started() pops the next activity started from the latest screen, so
 * each test reads the started intents in the order its links were followed.
 */
package com.fenvirel.taylorlover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Html152140Test {
    /**
     * The screen's default page, which it also falls back to when asked for a page outside its
     * asset folder.
     */
    static final String PAGE = "file:///android_asset/Html152140/index.html";

    Html152140 screen;

    /**
     * A null page leaves out the NAVIGATION_PAGE extra, so the screen loads its default page.
     */
    WebView open(String page) {
        Intent intent = new Intent();
        if (page != null) {
            intent.putExtra("com.fenvirel.taylorlover.NAVIGATION_PAGE", page);
        }
        screen = ScreenHost.start(Html152140.class, intent).get();
        return screen.webView;
    }

    WebViewClient client(WebView web) {
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Returns null once no further activity was started, which the tests use to show that a link
     * started nothing.
     */
    Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensItsPageOrAnAssetPageItIsAsked() {
        assertEquals(PAGE, shadowOf(open(null)).getLastLoadedUrl());
        assertEquals("file:///android_asset/Html152140/b.html", shadowOf(open("/b.html")).getLastLoadedUrl());
        // A path that climbs out of the asset folder is refused, and the default page loads
        // instead.
        assertEquals(PAGE, shadowOf(open("/../../x.html")).getLastLoadedUrl());
    }

    @Test
    public void telLinkDialsItsNumber() {
        WebView web = open(null);
        assertTrue(client(web).shouldOverrideUrlLoading(web, "tel:555-0100"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
        client(web).shouldOverrideUrlLoading(web, "tel://555-0101");
        assertEquals("tel:555-0101", started().getDataString());
    }

    @Test
    public void internalLinkOpensTheNamedScreen() {
        WebView web = open(null);
        // The internal scheme's host names the screen to open, and any path after it is passed on
        // as the NAVIGATION_PAGE extra.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "andromo://Audio573379"));
        assertEquals(Audio573379.class.getName(), started().getComponent().getClassName());
        client(web).shouldOverrideUrlLoading(web, "andromo://Html152140/b.html");
        assertEquals("/b.html", started().getStringExtra("com.fenvirel.taylorlover.NAVIGATION_PAGE"));
        // An unknown screen name is still consumed, but it starts nothing and shows the
        // failed_to_open_url toast.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "andromo://Nowhere"));
        assertNull(started());
        assertEquals(screen.getString(R.string.failed_to_open_url, "andromo://Nowhere"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorOnCurrentPageOffersRetry() {
        WebView web = open(null);
        WebViewClient client = client(web);
        client.onPageStarted(web, PAGE, null);
        // Starting a page load puts an action view on the refresh item, and it is gone again after
        // the retried load.
        assertNotNull(MenuItemCompat.getActionView(screen.refreshItem));
        // An error for a URL other than the screen's page shows no dialog.
        client.onReceivedError(web, -2, "offline", "http://elsewhere.test/");
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // An error for the page itself swaps in about:blank and shows a retry dialog whose
        // positive button reloads PAGE.
        client.onReceivedError(web, -2, "offline", PAGE);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertNull(MenuItemCompat.getActionView(screen.refreshItem));
        // the refresh item also loads the page, not the blank one
        web.loadUrl("about:blank");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void marketLinkWithoutStoreShowsItsToastAgainOnBlank() {
        WebView web = open(null);
        // checkActivities(true) makes startActivity fail when no activity can handle the intent,
        // so the market link finds no store to open.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue(client(web).shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Loading about:blank after that failure shows the same toast again and is consumed.
        assertTrue(client(web).shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals(screen.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksRouteByScheme() {
        WebView web = open(null);
        WebViewClient client = client(web);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.test"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:a@b.test", view.getDataString());
        // The sms body query parameter is URL-decoded into the sms_body extra and dropped from the
        // data URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:5550102?body=Tea%20%26%20cake"));
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:5550102", sms.getDataString());
        assertEquals("Tea & cake", sms.getStringExtra("sms_body"));
        // A web link returns false so that the WebView loads it itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.test/"));
        assertNull(started());
        // about:blank is intercepted and the screen loads the last followed web link instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "about:blank"));
        assertEquals("https://example.test/", shadowOf(web).getLastLoadedUrl());
    }
}
