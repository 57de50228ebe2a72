/*
 * Hosts the web app in a single WebView and ties it to native navigation. On create it POSTs the
 * home URL with the app version and any ip.-prefixed intent extras as form data, shows a spinner
 * until a page finishes, and installs the JavascriptBridge. The WebView client keeps other hosts
 * out of the WebView and swaps in an inline error page on load failures, while the chrome client
 * watches page titles to retry the home page. The back key, menu items and new intents become
 * calls to global functions the page defines, such as goBack or handlePushNotificationSelect.
 */
package com.garlerel.main.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlerel.main.MainApp;
import com.garlerel.main.R;
import com.garlerel.main.analytics.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "Acme";

    WebView webView;
    /**
     * Non-null while a spinner shown by showProgress has not been dismissed through hideProgress,
     * which clears it so the next showProgress creates a new one.
     */
    private ProgressDialog progressDialog = null;

    // Show a progress spinner unless one is already shown
    private void showProgress() {
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        }
    }

    /**
     * Builds the form body for postUrl. Example: version code 12 named 1.2 and an extra ip.user
     * with value "a b" give vC=12&vN=1.2&&user=a%20b, because bundleToQuery starts every pair with
     * its own ampersand.
     */
    private byte[] buildPostData(Bundle extras) {

        // Define postData with more information like version code & version name
        int vC = -1;
        String vN = "";

        // If the package lookup fails, vC stays -1 and vN stays empty, and the error is reported
        // rather than thrown.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            vN = pInfo.versionName;
            vC = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Analytics.logError(e.getMessage(), e.getMessage(), e);
        }

        String postData = "vC=" + vC + "&vN=" + Uri.encode(vN) + "&" + bundleToQuery(extras);

        // Encode as byte array
        return postData.getBytes();
    }

    /**
     * Returns null for an intent without extras, which onNewIntent takes as nothing to forward;
     * otherwise an object of only the ip. extras with the prefix dropped, so ip.equipId "7"
     * becomes {"equipId":"7"} and extras with no ip. keys give {}.
     */
    private static String bundleToJson(Bundle bundle) {

        if (bundle == null) {
            return null;
        }

        JSONObject object = new JSONObject();

        // Only filter out known extras
        for (String key : bundle.keySet()) {
            if (key.startsWith("ip.")) {
                try {
                    // replaceFirst takes a regex, but since the key starts with ip. its first
                    // match is at the start, so only the prefix is removed.
                    object.put(key.replaceFirst("ip.", ""), bundle.get(key));
                } catch (JSONException e) {
                    Analytics.logError(e.getMessage(), e.getMessage(), e);
                }
            }
        }

        return object.toString();
    }

    // Keep a JSON literal intact inside a javascript: URL, which is percent-decoded before it runs
    private static String jsonForScriptUrl(String json) {
        return json.replace("%", "%25")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    final void hideProgress() {
        // Does nothing when no spinner is showing; it runs on every page finish and in onPause.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    private static String bundleToQuery(Bundle bundle) {
        StringBuilder query = new StringBuilder();

        if (bundle != null) {
            // Only filter out known extras
            for (String key : bundle.keySet()) {
                if (key.startsWith("ip.")) {
                    // Keys are copied as they are and only values are percent-encoded with
                    // Uri.encode; a null value becomes the text null through String.valueOf.
                    query.append("&").append(key.replaceFirst("ip.", "")).append("=").append(Uri.encode(String.valueOf(bundle.get(key))));
                }
            }
        }

        return query.toString();
    }

    /**
     * Rebuilt on every call from the activity's intent, so the title-driven retries and the home
     * menu item send the same version and extras as the first load.
     */
    final byte[] getPostData() {
        return buildPostData(getIntent().getExtras());
    }

    public final void showErrorPage(WebView view) {

        // loadData treats its data as percent-encoded unless it is base64, so the markup is
        // encoded first; the result is shown as a data: URL, which onKeyDown recognises by its
        // scheme.
        String htmlString = Uri.encode("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                "<html><body>" + getString(R.string.no_connection_error) + "</body></html>");

        view.loadData(htmlString, "text/html", "utf-8");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        // Replace MainActivity title with toolbar
        this.setSupportActionBar(this.findViewById(R.id.activity_main_toolbar));

        // Only set title once webView has loaded
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);

        this.webView = this.findViewById(R.id.activity_main_webview);

        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        this.webView.getSettings().setSaveFormData(false);
        // Needed both by the page itself and by the javascript: URLs this activity loads to call
        // into the page.
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.addJavascriptInterface(new JavascriptBridge(this), "Android");

        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public final void onPageFinished(WebView view, String url) {

                MainActivity.this.hideProgress();

                // Define appOpen function to bridge to native code
                MainActivity.this.webView.loadUrl("javascript:window.appOpen = function(e, url) { e.preventDefault(); e.stopPropagation(); Android.appOpen(url); };");

            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open other sites outside the app, so that only the home site reaches the bridge
                boolean foreign = URLUtil.isNetworkUrl(url) && !Uri.parse(getString(R.string.home_url)).getHost().equals(Uri.parse(url).getHost());
                if (foreign) {
                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return foreign;
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Callback used by older API levels; the failing page is cleared before the inline
                // error page is loaded.
                view.loadUrl("about:blank");
                showErrorPage(view);
            }

            @Override
            public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed page, not one of its images or scripts
                if (request.isForMainFrame()) {
                    view.loadUrl("about:blank");
                    showErrorPage(view);
                }
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient() {

            // Counts home reloads triggered by unexpected titles since the last Acme title.
            private int loopCount = 0;

            @Override
            public final boolean onConsoleMessage(@NonNull ConsoleMessage cm) {

                // Execute console.log
                Log.e(TAG, cm.messageLevel().name() + " on " + cm.lineNumber() + " at " + cm.sourceId() + ": " + cm.message());

                // Returning true marks the message as handled, so the WebView does not log it
                // again itself.
                return true;
            }

            @Override
            public final void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                Log.d(TAG, "Title=" + title + " Loop=" + loopCount);

                // Reload the home page on an unexpected title, show the error page once after two retries
                if ("Acme".equals(title)) {
                    // The expected title means the web app loaded, so later failures get fresh
                    // retries.
                    loopCount = 0;
                } else if (loopCount > 1) {
                    // The error page's own title must not load it again
                    if (loopCount++ == 2) {
                        showErrorPage(view);
                    }
                } else {
                    loopCount++;
                    // Example: first wrong title, count 0 becomes 1 and reloads; second, 1 becomes
                    // 2 and reloads; third, 2 passes the test, becomes 3 and shows the error page;
                    // later titles find it above 2 and do nothing until an Acme title resets it.
                    MainActivity.this.webView.postUrl(getString(R.string.home_url), MainActivity.this.getPostData());
                }
            }
        });

        // The first load is a POST so the server receives getPostData's version and extras; the
        // spinner shown next is dismissed by onPageFinished.
        this.webView.postUrl(this.getString(R.string.home_url), this.getPostData());

        // Show loading spinner
        this.showProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Key keyCode in combination with WebView's goBack() function
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            // Back is left to the page only with history and when the current URL is neither the
            // inline error page (data: scheme) nor the main or signIn fragment; those cases fall
            // through to super.onKeyDown.
            Uri url = Uri.parse(this.webView.getUrl());
            String fragment = url.getFragment();

            if (!"data".equals(url.getScheme()) &&
                    !"main".equals(fragment) &&
                    !"signIn".equals(fragment)) {

                // Let the page handle the back navigation
                this.webView.loadUrl("javascript:goBack()");

                // Consuming the key keeps the activity open while the page's goBack decides where
                // to go.
                return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // App is running and notification received
        String json = bundleToJson(intent.getExtras());
        // Skipped before the WebView exists or when the intent has no extras; extras without ip.
        // keys still pass an empty object.
        if (this.webView != null && json != null) {
            this.webView.loadUrl("javascript:handlePushNotificationSelect(" + jsonForScriptUrl(json) + ")");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Go to search
            case R.id.search:
                this.webView.loadUrl("javascript:goSearch()");
                Analytics.logEvent("click_search");
                break;
            // Go to My Items
            case R.id.myitems:
                this.webView.loadUrl("javascript:goMyItems()");
                Analytics.logEvent("click_items");
                break;
            // Go to home screen
            case R.id.home:
                // Only reloading the page for whoever needs a reload
                if (this.webView.getTitle() != null && "Acme".equals(this.webView.getTitle())) {
                    this.webView.loadUrl("javascript:goHome()");
                } else {
                    this.showProgress();
                    this.webView.postUrl(this.getString(R.string.home_url), this.getPostData());
                }
                Analytics.logEvent("click_home");
                break;
            // Call native number dialer with hard coded fallback
            case R.id.call:
                this.startActivity(new Intent(
                        Intent.ACTION_DIAL, Uri.parse("tel:" + MainApp.getPrefs().getString("cs_phone_no", this.getString(R.string.ipCSPhoneNo)))
                ));
                Analytics.logEvent("click_dial");
                break;
            // Navigate to account
            case R.id.settings:
                this.webView.loadUrl("javascript:goMyAccount()");
                Analytics.logEvent("click_account");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.hideProgress();
        // pauseTimers applies to every WebView in the process, so it is paired with resumeTimers
        // in onResume.
        this.webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.resumeTimers();
    }
}
