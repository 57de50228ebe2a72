/*
 * Launches the app's launcher activity through Host under Robolectric and prints what the first
 * screen shows: the activity class, each toolbar menu title, what the WebView was given through
 * postUrl and loadUrl, and whether the latest dialog is showing.
 */
package com.garlerel.main;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does, with Robolectric as the host, and prints its screen: mvn -B -q test -Dtest=AppLauncher */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch(null).get();
        System.out.println("Activity: " + activity.getClass().getName());
        Menu menu = ((Toolbar) activity.findViewById(R.id.activity_main_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Toolbar menu item: " + menu.getItem(i).getTitle());
        }
        // The WebView's shadow is a RecordingWebView. Host.launch already idled the main looper,
        // so the start-up post made during setup is already in postedUrls and lastPostData.
        RecordingWebView web = Host.web(activity);
        System.out.println("WebView posted: " + web.postedUrls + " with " + web.lastPostData);
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        // getLatestDialog gives null when no dialog was ever created, hence the null check before
        // isShowing.
        Dialog spinner = ShadowDialog.getLatestDialog();
        System.out.println("Loading spinner showing: " + (spinner != null && spinner.isShowing()));
    }
}
