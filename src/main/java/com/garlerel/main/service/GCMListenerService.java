/*
 * Turns each incoming push message into a system notification that opens MainActivity. Title and
 * body come from the message's notification bundle when present, falling back to a string
 * resource. The data bundle's entries are copied into the launch intent so MainActivity can
 * forward its ip.-prefixed keys to the page. A message carrying ip.equipId also gets an
 * itemDetails URI as intent data.
 */
package com.garlerel.main.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.garlerel.main.R;
import com.garlerel.main.activity.MainActivity;

import java.util.Random;

public class GCMListenerService extends GcmListenerService {
    @Override
    public final void onMessageReceived(String from, Bundle bundle) {

        // Notification payload, if any
        Bundle notification = bundle.getBundle("notification");

        String title = getString(R.string.push_title);
        String body = getString(R.string.push_title);

        // Use the title and body of the notification payload when present
        if (notification != null) {
            // getString with a default returns that default for a missing key, so a payload
            // without title or body keeps the resource text.
            title = notification.getString("title", title);
            body = notification.getString("body", body);
        }

        Intent intent = new Intent(this, MainActivity.class);

        Bundle data = bundle.getBundle("data");

        if (data != null) {
            // Hand the ip.* data on to MainActivity
            intent.putExtras(data);

            // Validate equipId push notification
            String equipId = data.getString("ip.equipId");

            if (equipId != null) {
                // Simulate custom scheme
                intent.setData(Uri.parse("itemDetails://equipId/" + equipId));
            }
        }

        // Create a random integer as notification id (to prevent notification overrides)
        int notificationId = new Random().nextInt() * (int) System.nanoTime();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
