/*
 * Shows bundled or remote HTML in a WebView inside a toolbar activity. A custom WebViewClient
 * sends phone, SMS, email, map, store and video links to other apps, and when handleExternally is
 * set it sends other links out of the view too. onCreate configures the view, picks the first page
 * from an intent extra, saved state or a string resource, and loads a content ad. The web client
 * keeps currentUrl and pageLoading up to date, and the refresh item and retry dialog read them
 * back. The chrome client and onRequestPermissionsResult share geoCallback and geoOrigin to finish
 * a page's location request after the permission prompt.
 */
package com.fenvirel.taylorlover;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html152140 extends AndromoActivity {

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Requested together under request code 1; onRequestPermissionsResult grants location to the
     * page only if every entry in this array was granted.
     */
    private static String[] locationPermissions =
            {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Stays -1 until onCreate fills it from ActivityThemeResolver; the -1 check keeps any value
     * set before onCreate.
     */
    int adType = -1;

    /**
     * Last non-blank URL reported by onPageStarted; refresh and the retry dialog reload it, and
     * showConnectionError reacts only to failures of this exact URL.
     */
    private String currentUrl;
    /**
     * Set in onCreateOptionsMenu and null until the menu exists, so the indicator code checks it
     * before use.
     */
    MenuItem refreshItem;
    /**
     * True between onResume and onPause; the connection dialog is only built while this is true.
     */
    private boolean resumed;

    // Whether currently loading
    private boolean pageLoading = false;

    // Whether to enable geolocation for the web view
    private boolean geolocationEnabled = false;

    // Whether to open links outside the web view
    private boolean handleExternally = false;

    // Zoom settings
    private boolean zoomEnabled = true;

    // WebView and pending geolocation request
    WebView webView;
    /**
     * Held from the chrome client's prompt until the rationale dialog or
     * onRequestPermissionsResult answers it; the permission result clears both fields after
     * invoking it once.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private int pendingState = -1;

    /**
     * Decides for each navigation whether the WebView loads it (false) or the activity consumes it
     * (true), and drives the loading indicator and the connection-error dialog.
     */
    private final class PageWebViewClient extends WebViewClient {
        // Internal data
        String lastLoadedUrl = "";

        /**
         * Checks run in order: internal URIs, then the tel, sms/smsto, mailto, geo, market and
         * vnd.youtube schemes, then the handle-externally path, then the asset and about:blank
         * cases; whatever is left is loaded by the WebView. Each branch records lastLoadedUrl
         * because an about:blank navigation replays it.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            boolean internal = UriUtils.isInternalUri(uri);

            // Internal link; show an error if it could not be opened
            if (internal) {
                // Failing to open only shows a toast; the URI is still recorded and the navigation
                // still consumed, so the WebView never tries to load it.
                if (!IntentUtils.openUri(Html152140.this, uri)) {
                    Toast
                            .makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                    Toast.LENGTH_SHORT)
                            .show();
                }

                lastLoadedUrl = uri.toString();
                return true;
            }

            // Hand tel: links to the dialer
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(
                        UriUtils.toPhoneUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // Handle sms links unless all links open externally
            if (!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // When handleExternally is true, sms and smsto links skip this branch and reach
                // the external path below instead.
                openExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            // Hand mailto: links to an email client
            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(
                        uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            // Hand geo: links to a map app
            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(
                        uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Hand market: links to the store app
            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(
                        uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Hand vnd.youtube: links to a video app
            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(
                        uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // With handleExternally set, any link not matched above leaves the app unless UriUtils
            // says the WebView should load it. Every path in this block returns, so the asset and
            // about:blank cases below only apply when links stay in the view.
            if (Html152140.this.handleExternally) {
                String url = null;
                Uri newUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Let the web view load this one itself
                        lastLoadedUrl = uriString;
                        return false;
                    }

                    // An exception here leaves url null and newUri possibly null, and those values
                    // pick the failure toast below.
                    newUri = IntentFactory.toExternalUri(uri);
                    url = newUri.toString();
                } catch (Exception e) {
                    // Ignore. We will handle problematic url below
                }

                if (url != null) {
                    try {
                        // Try to open url with external apps
                        try {
                            // A missing handler is reported with a toast but still counts as
                            // handled; other exceptions reach the outer catch and then the failure
                            // toasts.
                            IntentUtils.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast
                                    .makeText(getApplicationContext(),
                                            R.string.no_app_found_to_open_url,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }

                        lastLoadedUrl = url;
                        return true;
                    } catch (Exception e) {
                        // Ignore. We will handle problematic url below
                    }
                }

                // Show failed to open url message
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast
                            .makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriUtils.formatDisplayString(UriUtils.toDisplayString(uri))),
                                    Toast.LENGTH_SHORT)
                            .show();
                } else if (newUri != null) {
                    // The conversion worked but opening failed, so the converted URI is shown and
                    // becomes lastLoadedUrl.
                    Toast
                            .makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(newUri)),
                                    Toast.LENGTH_SHORT)
                            .show();

                    lastLoadedUrl = url;
                    return true;
                } else {
                    Toast
                            .makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                    UriUtils.toDisplayString(uri)),
                                    Toast.LENGTH_SHORT)
                            .show();
                }

                // Remaining failures record the original URI and still consume the navigation.
                lastLoadedUrl = uriString;
                return true;
            }

            // Handle special resource pointers
            if ("file:///android_asset/webkit/".equals(uriString)) {
                // This exact asset URL goes to the WebView without being recorded in
                // lastLoadedUrl.
                return false;
            }

            // Just in case something requested about:blank page
            // If coming from internal scheme then handle lastLoadedUrl again
            // Otherwise reload lastLoadedUrl
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // A navigation to about:blank replays the last recorded URL instead. Example:
                // after a mailto: link, lastLoadedUrl holds that mailto: URI, so handleUrl runs
                // again and relaunches the email app; after an https page, that page is loaded
                // into the view.
                Uri lastUri = Uri.parse(lastLoadedUrl);

                boolean lastLoadedUrlInternal = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // This list must match the schemes handled above, plus andromo; a match
                    // replays through handleUrl so the app is launched again rather than the URI
                    // being loaded in the WebView.
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        lastLoadedUrlInternal = true;
                    }
                }

                if (lastLoadedUrlInternal) {
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }

                return true;
            }

            // Ordinary links are remembered and left for the WebView to load.
            lastLoadedUrl = uriString;
            return false;
        }

        /**
         * Records the URI before launching so an about:blank replay targets it. Returns false on
         * any launch failure, and an errorString of 0 suppresses the toast; the callers in
         * handleUrl ignore the result and consume the link either way.
         */
        private boolean startIntent(String action, Uri uri, int errorString) {
            lastLoadedUrl = uri.toString();
            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // Show the given error message
                if (errorString != 0) {
                    Toast
                        .makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT)
                        .show();
                }
            }

            return false;
        }

        /**
         * Like startIntent, but IntentUtils builds the intent from the scheme, and any failure
         * shows the generic no-app toast.
         */
        private boolean openExternalIntent(Uri uri, String schemeToLoad) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, schemeToLoad);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Show no app found message
                Toast
                        .makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
                        .show();
            }

            return false;
        }

        /**
         * Failures for subresources or other URLs are ignored: only an error whose URL equals
         * currentUrl blanks the page and offers Retry. Retry reloads currentUrl as it stands when
         * the button is pressed.
         */
        private void showConnectionError(final WebView view, final String connectionAttemptUrl) {
            if ((currentUrl != null) && (currentUrl.equals(connectionAttemptUrl))) {
                // The blank page covers the error content. onPageStarted skips about:blank, so
                // currentUrl keeps the failed URL for Retry, and onPageFinished clears the whole
                // back history once the blank page finishes.
                view.loadUrl("about:blank");

                // Skips the dialog when the activity is finishing or not resumed.
                if (resumed && !isFinishing()) {
                    // Prepare no connection dialog
                    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html152140.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Load current url again
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // They chose to cancel so just dismiss the dialog
                            dialog.dismiss();
                        }
                    });

                    // Show the dialog
                    alert.create().show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the action view brings back the plain refresh icon that
            // showLoadingIndicator replaced with a progress layout.
            pageLoading = false;
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            // sync writes cookies from this page to persistent storage.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the blank page shown after errors never becomes the
            // refresh or retry target.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        /**
         * The request-based overload for newer Android versions; like the string overload, it
         * passes the failing URL to showConnectionError.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Deferring to the default handler cancels the load on any certificate error.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String uri) {
            return super.shouldInterceptRequest(view, uri);
        }

        /**
         * Both shouldOverrideUrlLoading overloads end in handleUrl, so routing rules live in one
         * place.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are consumed and stored as lastLoadedUrl, and nothing is loaded.
            if (url != null && !url.equals("")) {
                return handleUrl(view, Uri.parse(url));
            }

            lastLoadedUrl = url;
            return true;
        }
    }

    /**
     * Answers the WebView's storage-quota and geolocation requests.
     */
    private final class PageChromeClient extends WebChromeClient {
        @SuppressWarnings("deprecation")
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the page's estimated size each time; an estimate of 5 MB yields a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Each path either answers the callback at once or stores it for the dialog or
            // onRequestPermissionsResult. The final false argument means the WebView does not
            // remember the answer and asks again next time.
            if (geolocationEnabled) {
                // Check if permissions are granted
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html152140.this,
                        "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Html152140.this,
                        "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // Has the permissions so allow page to access location
                    callback.invoke(origin, true, false);
                    // Both permissions must already be granted for the page to get location
                    // without a prompt.
                    return;
                }

                // Check for request explanation
                geoCallback = callback;
                geoOrigin = origin;
                // The rationale dialog appears only when the system advises it. OK starts the
                // permission request, and Cancel or dismissing the dialog denies the page.
                if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html152140.this,
                        "android.permission.ACCESS_FINE_LOCATION") ||
                        android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Html152140.this,
                                "android.permission.ACCESS_COARSE_LOCATION")) {
                    // Showing additional explanation to the user is advised
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // specific action when user clicks Cancel
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 is the code onRequestPermissionsResult
                                    // matches.
                                    android.support.v4.app.ActivityCompat.requestPermissions(Html152140.this,
                                            locationPermissions, 1);
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html152140.this).setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // No explanation needed, we can request the permissions
                    android.support.v4.app.ActivityCompat.requestPermissions(Html152140.this,
                            locationPermissions, 1);
                }
            } else {
                // Geolocation is disabled
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Replaces the refresh item with a progress layout. Before the menu exists this does nothing,
     * so onCreateOptionsMenu calls it again if a load is already running.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.menu_item_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html152140_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (adType == -1) {
            adType = ActivityThemeResolver.resolve(this);
        }

        setToolbarTitle(R.string.Html152140_activity_title);

        // The sync manager must be created before getInstance is used in onPageFinished, onPause
        // and onResume.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        // Configure web view
        webView.setWebChromeClient(new PageChromeClient());

        // geolocationEnabled is false as declared and never changed here, so location stays off in
        // WebSettings and the chrome client denies every prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built under the app's data directory from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Allow mixed content for Lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http content, and third-party
            // cookies are accepted; both calls need Lollipop or later.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Configure zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden; wide
        // viewport and overview mode fit the page to the screen width.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Setup download listener so webview can download files
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                // Downloads go to an app that can view the URL with its MIME type; if no such app
                // exists, the URL is opened as a plain link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Fall back to opening the url directly
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // See if we need to display a particular page
        String pageToDisplay = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and the next check covers
            // that.
            pageToDisplay = intent.getStringExtra("com.fenvirel.taylorlover.NAVIGATION_PAGE");
        }

        if (pageToDisplay != null && !pageToDisplay.equals("")
                && isAssetPageUrl("file:///android_asset/Html152140" + pageToDisplay)) {
            // Show this specific page
            String url = "file:///android_asset/Html152140" + pageToDisplay;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // With no requested page, saved state restores the history after recreation; on a
                // first start the start URL comes from a string resource.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html152140_webview_content));
            }
        }

        // Load the content ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Saved so the loading callbacks can swap its action view; a load that started before the
        // menu existed gets its indicator here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate into the same layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is none does the activity handle
        // the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loads currentUrl rather than calling reload, so after an error, while
                // about:blank is showing, refresh returns to the failed page.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tell web view that the activity is paused
        invokeWebViewMethod("onPause");

        // Sync cookies
        CookieSyncManager.getInstance().stopSync();

        // From now on showConnectionError will not open its dialog.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles code 1 only while a geolocation callback is pending; any other result goes to
        // the base class.
        if (requestCode == 1 && (geoCallback != null)
                && (geoOrigin != null)) {

            boolean hasPermission = true;
            // Any entry that is not granted, or an empty result array from a cancelled request,
            // denies the page.
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasPermission = false;
                        break;
                    }
                }
            } else {
                hasPermission = false;
            }

            geoCallback.invoke(geoOrigin, hasPermission, false);
            // Once both fields are cleared, a repeated result for code 1 falls through to the base
            // class.
            geoCallback = null;
            geoOrigin = null;
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Continue any web view processes
        invokeWebViewMethod("onResume");

        // Sync cookies
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView state is written; onCreate restores it when no specific page is
        // requested.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private static boolean isAssetPageUrl(String url) {
        Uri uri = Uri.parse(url);
        String authority = uri.getAuthority();
        if (!"file".equals(uri.getScheme()) || (authority != null && !authority.isEmpty())
                || url.indexOf('\\') >= 0) {
            return false;
        }
        java.util.List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !"android_asset".equals(segments.get(0))) {
            return false;
        }
        for (String segment : segments) {
            if ("..".equals(segment) || ".".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; lookup and call failures
     * are swallowed, so a missing method does nothing.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException nsme) {
                // Ignore: method not supported by this version of Android
            } catch (IllegalAccessException iae) {
                // Ignore: cannot call WebView method for some reason
            } catch (InvocationTargetException ite) {
                // Ignore: error calling WebView method
            }
        }
    }
}
