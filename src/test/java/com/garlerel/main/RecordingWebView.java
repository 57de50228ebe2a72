package com.garlerel.main;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Records what ShadowWebView leaves out: postUrl, the timers, and a title that a test sets. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> postedUrls = new ArrayList<>();
    public String lastPostData;
    public boolean timersPaused;
    public String title;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrls.add(url);
        lastPostData = new String(postData);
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
