/*
 * A Robolectric shadow for WebView that adds to ShadowWebView: postUrl records its URL and body,
 * pauseTimers and resumeTimers set a flag, and getTitle returns a field the test sets. loadData
 * throws when called off the main looper, then passes on to ShadowWebView so getLastLoadData still
 * works.
 */
package com.garlerel.main;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Records what ShadowWebView leaves out: postUrl, the timers, a title that a test sets, and the UI thread check. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Every URL given to postUrl, in call order; tests count the entries to see how many times
     * home was posted.
     */
    public final List<String> postedUrls = new ArrayList<>();
    public String lastPostData;
    public boolean timersPaused;
    /**
     * Null until a test sets it; getTitle returns it unchanged.
     */
    public String title;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrls.add(url);
        // The body is decoded with the platform default charset; a null body throws
        // NullPointerException here.
        lastPostData = new String(postData);
    }

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        // As a WebView does, refuse a call from another thread than its UI thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("WebView called on thread " + Thread.currentThread().getName());
        }
        super.loadData(data, mimeType, encoding);
    }

    @Implementation
    protected void pauseTimers() {
        timersPaused = true;
    }

    @Implementation
    protected void resumeTimers() {
        timersPaused = false;
    }

    @Implementation
    @Override
    protected String getTitle() {
        return title;
    }
}
