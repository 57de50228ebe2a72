/*
 * Robolectric tests of MainActivity. Each test launches the activity through Host with launch
 * extras, then drives its WebView clients, toolbar menu, key handling, lifecycle and the
 * JavaScript bridge that the page reaches as Android. The tests check the results in the
 * RecordingWebView shadow, in started intents, in dialogs and in the log. launch runs before every
 * test and leaves the activity resumed, with home posted and the spinner showing. fromPage makes
 * the page's calls on another thread, as a WebView does, then idles the main looper so that work
 * they posted runs.
 */
package com.garlerel.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlerel.main.Host;
import com.garlerel.main.MainApp;
import com.garlerel.main.R;
import com.garlerel.main.RecordingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the app posts to on start; the tests compare the WebView's posted and loaded URLs
     * against it.
     */
    private static final String HOME = "http://localhost:8080/";
    /**
     * A back-key press, passed straight to onKeyDown by the back-key test.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private ActivityController<?> controller;
    private MainActivity activity;
    private WebView webView;
    private RecordingWebView web;
    private JavascriptBridge bridge;

    @Before
    public void launch() throws Exception {
        Bundle extras = new Bundle();
        // Only ip.site should reach the start-up post body, as site=north; the extra other is
        // expected to be left out.
        extras.putString("ip.site", "north");
        extras.putString("other", "left out");
        controller = Host.launch(extras);
        activity = (MainActivity) controller.get();
        webView = activity.findViewById(R.id.activity_main_webview);
        web = Host.web(activity);
        // The object MainActivity registered as a JavaScript interface under the name Android;
        // tests call its methods as the page would.
        bridge = (JavascriptBridge) web.getJavascriptInterface("Android");
    }

    /**
     * Idles first because the intent may be started from posted work. getNextStartedActivity
     * removes the intent it returns, so each call reads the next one; when none is left, it gives
     * null and the test fails here.
     */
    private String opened() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    // Calls the bridge as the page does, from a thread of its own
    private static void fromPage(Runnable call) throws InterruptedException {
        // The thread is named like the WebView's bridge thread. MainActivity must post its WebView
        // work back to the main thread, because RecordingWebView.loadData throws on this thread
        // and the error page would then never load.
        Thread thread = new Thread(call, "JavaBridge");
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest request(boolean forMainFrame) {
        // Every method of this proxy answers forMainFrame, so isForMainFrame returns it; a method
        // with another return type would fail on that Boolean, so the code under test may only
        // call isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> forMainFrame);
    }

    @Test
    public void startShowsToolbarAndPostsHomeWithLaunchExtras() {
        // The app's shared preferences must be the very same object as the activity's private
        // prefs file named after the package.
        assertSame(activity.getSharedPreferences("com.garlerel.main", Context.MODE_PRIVATE), MainApp.getPrefs());
        assertTrue(Host.logged("FlurryAgent", "init com.garlerel.main"));
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertEquals(HOME, web.postedUrls.get(0));
        // The post body ends with site=north taken from the extras, and the extra other does not
        // appear.
        assertEquals("vC=1&vN=1.0&&site=north", web.lastPostData);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pageFinishedHidesSpinnerAndDefinesAppOpen() {
        // Calls the WebView client directly, as the WebView would at the end of loading home.
        web.getWebViewClient().onPageFinished(webView, HOME);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the page has finished, the app defines window.appOpen by loading a javascript: URL.
        assertTrue(web.getLastLoadedUrl().startsWith("javascript:window.appOpen = function(e, url)"));
    }

    @Test
    public void bothLoadErrorsShowTheErrorPage() {
        // The older onReceivedError, which has no request, always shows the error page: it loads
        // about:blank and puts the error text in through loadData.
        web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "offline", HOME);
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertTrue(Host.showsErrorPage(activity));

        // Clears the last loadData content, so the showsErrorPage check below can only pass on a
        // freshly loaded error page.
        webView.loadData("", "text/html", "utf-8");
        webView.loadUrl(HOME);
        // An error that is not for the main frame is ignored, so the loaded URL stays HOME; only a
        // main-frame error shows the error page.
        web.getWebViewClient().onReceivedError(webView, request(false), null);
        assertEquals(HOME, web.getLastLoadedUrl());
        web.getWebViewClient().onReceivedError(webView, request(true), null);
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertTrue(Host.showsErrorPage(activity));
    }

    @Test
    public void unexpectedTitlePostsHomeTwiceThenShowsErrorPage() {
        WebChromeClient chrome = web.getWebChromeClient();
        // Start-up posted home once. 'Acme' is the expected title and posts nothing; 'Proxy login'
        // and null are unexpected and each post home again, giving 3 posts and no error page yet.
        chrome.onReceivedTitle(webView, "Acme");
        chrome.onReceivedTitle(webView, "Proxy login");
        chrome.onReceivedTitle(webView, null);
        assertEquals(3, web.postedUrls.size());
        assertNull(web.getLastLoadData());

        // A third unexpected title in a row posts nothing more and shows the error page instead,
        // so the count stays at 3.
        chrome.onReceivedTitle(webView, "Proxy login");
        assertEquals(3, web.postedUrls.size());
        assertTrue(Host.showsErrorPage(activity));

        // The error page's own title loads nothing more; a good title starts the count again
        webView.loadData("", "text/html", "utf-8");
        // An empty title counts as the error page's own title: no further loadData happens, and
        // the cleared content stays empty.
        chrome.onReceivedTitle(webView, "");
        assertEquals("", web.getLastLoadData().data);
        // 'Acme' resets the count, so the next unexpected title posts home again: 4 posts in all.
        chrome.onReceivedTitle(webView, "Acme");
        chrome.onReceivedTitle(webView, "Proxy login");
        assertEquals(4, web.postedUrls.size());
    }

    @Test
    public void consoleMessageIsLogged() {
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "app.js", 7, ConsoleMessage.MessageLevel.ERROR));

        // The page's console message is logged under the tag Acme, with its level, line number and
        // source before the text.
        assertTrue(Host.logged("Acme", "ERROR on 7 at app.js: boom"));
    }

    @Test
    public void menuItemsCallThePageAndLogTheirEvents() {
        int[] ids = {R.id.search, R.id.myitems, R.id.settings};
        // Two entries for each menu id, read at 2*i and 2*i+1: the page function loaded as
        // javascript:name() and the event it logs. For example, i = 1 (myitems) gives goMyItems
        // and click_items.
        String[] calls = {"goSearch", "click_search", "goMyItems", "click_items", "goMyAccount", "click_account"};
        for (int i = 0; i < ids.length; i++) {
            Host.clickMenu(activity, ids[i]);
            assertEquals("javascript:" + calls[2 * i] + "()", web.getLastLoadedUrl());
            assertTrue(Host.logged("FlurryAgent", "event " + calls[2 * i + 1]));
        }

        // The call item starts a dial intent instead of calling the page; the number is
        // R.string.ipCSPhoneNo until the page sets its own.
        Host.clickMenu(activity, R.id.call);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.ipCSPhoneNo), dial.getDataString());
        assertTrue(Host.logged("FlurryAgent", "event click_dial"));
    }

    @Test
    public void homeCallsThePageOnlyWhenItsTitleIsAcme() {
        // Hides the spinner first, so its showing again at the end proves that home was posted
        // anew.
        web.getWebViewClient().onPageFinished(webView, HOME);
        // The page's title decides what home does: with 'Acme', the app's page is loaded, so home
        // is a JavaScript call and nothing new is posted.
        web.title = "Acme";
        Host.clickMenu(activity, R.id.home);
        assertEquals("javascript:goHome()", web.getLastLoadedUrl());
        assertEquals(1, web.postedUrls.size());

        // With any other title, home is posted again and the spinner shows.
        web.title = "Proxy login";
        Host.clickMenu(activity, R.id.home);
        assertEquals(2, web.postedUrls.size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.logged("FlurryAgent", "event click_home"));
    }

    @Test
    public void backKeyGoesBackInThePageExceptOnDataMainAndSignIn() {
        // Lets the WebView report history, which the app requires before it passes back to the
        // page.
        web.setCanGoBack(true);
        webView.loadUrl(HOME + "#items");
        // onKeyDown returns true, so the key is consumed, and the page's goBack() is run.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
        assertEquals("javascript:goBack()", web.getLastLoadedUrl());

        // On a data: error page, or at #main or #signIn, the page is not called: the last loaded
        // URL stays the one just loaded.
        for (String url : new String[] {"data:text/html,offline", HOME + "#main", HOME + "#signIn"}) {
            webView.loadUrl(url);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
            assertEquals(url, web.getLastLoadedUrl());
        }
    }

    @Test
    public void pauseHidesSpinnerAndPausesTimersUntilResume() {
        // Pausing hides the spinner shown at start and pauses the WebView's timers, which the
        // shadow records in timersPaused.
        controller.pause();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(web.timersPaused);

        controller.resume();
        assertFalse(web.timersPaused);
    }

    @Test
    public void appOpenViewsTheUrlOrThe404PageWhenMalformed() {
        // A URL with a scheme is opened with ACTION_VIEW, and click_external is logged.
        bridge.appOpen("https://example.com/manual.pdf");
        assertEquals("https://example.com/manual.pdf", opened());
        assertTrue(Host.logged("FlurryAgent", "event click_external"));

        // 'no scheme' fails to parse as a java.net.URL, whose message 'no protocol: no scheme' is
        // logged as the error, and R.string.url_404 is opened instead.
        bridge.appOpen("no scheme");
        assertEquals(activity.getString(R.string.url_404), opened());
        assertTrue(Host.logged("FlurryAgent", "error no protocol: no scheme"));

        // A followed link leaves the WebView, and the bridge, only for another site
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, HOME + "items"));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals("https://example.com/", opened());
    }

    @Test
    public void deviceTokenIsEmptyUntilTokenRefreshSavesOne() throws Exception {
        // Empty while no token is saved in the prefs under the key token.
        assertEquals("", bridge.getDeviceToken());

        // Starting the service for this action runs its token refresh. That saves a token of the
        // form id:GCM:sender, the shape InstanceID.getToken builds with the scope GCM and a hex id
        // matching \w+.
        Host.startService("com.google.android.gms.iid.InstanceID", null);
        String token = MainApp.getPrefs().getString("token", "");
        assertTrue(token.matches("\\w+:GCM:" + activity.getString(R.string.gcm_defaultSenderId)));
        assertEquals(token, bridge.getDeviceToken());
    }

    @Test
    public void savedPhoneNumberIsDialedFromTheMenu() {
        // The number the page sets replaces the default from resources for the call item.
        bridge.setCSPhoneNo("+15550199");
        Host.clickMenu(activity, R.id.call);

        assertEquals("tel:+15550199", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showErrorPageLoadsIt() throws Exception {
        // The call runs on the JavaBridge thread; the check passes only if the app moved its
        // loadData to the main thread.
        fromPage(bridge::showErrorPage);

        assertTrue(Host.showsErrorPage(activity));
    }

    @Test
    public void updateDialogOpensTheStoreAppElseTheStorePage() throws Exception {
        fromPage(bridge::showUpdateDialog);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The update dialog shows R.string.new_version and cannot be dismissed without choosing.
        assertEquals(activity.getString(R.string.new_version), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // The positive button opens the store app's market: URI for the package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.garlerel.main", opened());
        assertTrue(Host.logged("FlurryAgent", "event click_update"));

        // No store app: only a browser opens the store's page
        String page = activity.getString(R.string.store_fallback, "com.garlerel.main");
        // The ResolveInfo of the launch intent is registered as the handler for the store page's
        // VIEW intent, so only that intent resolves.
        ResolveInfo browser = activity.getPackageManager().resolveActivity(activity.getIntent(), 0);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        // With checkActivities(true), starting an intent that no activity resolves throws, so the
        // market: URI fails and the app falls back to the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Called directly this time: the test thread is the main looper's thread, so no other
        // thread is needed.
        bridge.showUpdateDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(page, opened());
    }
}
