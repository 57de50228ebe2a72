/*
 * Robolectric tests of the push path. push wraps a notification bundle and a data bundle (equipId
 * 42, site north) as a push message. It then starts, through Host, the service that answers the
 * RECEIVE action and returns the first notification posted. The tests check the notification's
 * text, icon and auto-cancel flag. They follow its tap intent either into a running MainActivity
 * through newIntent or into a fresh start, and check that the data reaches the page.
 */
package com.garlerel.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garlerel.main.Host;
import com.garlerel.main.R;
import com.garlerel.main.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static Notification push(Bundle notification) throws Exception {
        Bundle data = new Bundle();
        // Keys carry the ip. prefix here; the page receives them without it, as equipId and site.
        data.putString("ip.equipId", "42");
        data.putString("ip.site", "north");
        Bundle message = new Bundle();
        message.putBundle("notification", notification);
        message.putBundle("data", data);
        // The message bundle becomes the intent's extras, which GcmListenerService hands on whole
        // to onMessageReceived.
        Host.startService("com.google.android.c2dm.intent.RECEIVE", message);
        Context context = RuntimeEnvironment.getApplication();
        // get(0) reads the only notification this test's push posted; if none was posted, it
        // throws IndexOutOfBoundsException.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    @Test
    public void pushPostsANotificationThatOpensTheItem() throws Exception {
        Bundle payload = new Bundle();
        payload.putString("title", "Item ready");
        payload.putString("body", "Your item 42 is ready");
        Notification notification = push(payload);

        assertEquals("Item ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your item 42 is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The auto-cancel flag must be set, so the notification goes away once tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("itemDetails://equipId/42", tap.getDataString());
    }

    @Test
    public void pushWithoutNotificationPayloadUsesPushTitle() throws Exception {
        // With no notification bundle, both the title and the text fall back to
        // R.string.push_title.
        Notification notification = push(null);

        String title = RuntimeEnvironment.getApplication().getString(R.string.push_title);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tapWhileRunningHandsTheDataToThePage() throws Exception {
        ActivityController<?> running = Host.launch(null);
        // newIntent delivers the tap to the activity already resumed, so the data reaches the page
        // through a javascript: call rather than a new post.
        running.newIntent(shadowOf(push(null).contentIntent).getSavedIntent());

        String url = Host.web(running.get()).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:handlePushNotificationSelect({"));
        // The JSON between the first '(' and the last ')' must hold exactly equipId and site, with
        // the ip. prefix dropped.
        JSONObject json = new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')));
        assertEquals(2, json.length());
        assertEquals("42", json.getString("equipId"));
        assertEquals("north", json.getString("site"));
    }

    @Test
    public void tapToStartPostsTheDataWithHome() throws Exception {
        Intent tap = shadowOf(push(null).contentIntent).getSavedIntent();

        // A fresh activity built from the tap intent posts home with the data in the body as
        // &equipId=42 and &site=north.
        String postData = Host.web(Robolectric.buildActivity(MainActivity.class, tap).setup().get()).lastPostData;
        assertTrue(postData.contains("&equipId=42") && postData.contains("&site=north"));
    }
}
