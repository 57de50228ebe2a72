/*
 * Requests a fresh GCM token whenever the instance ID service reports a refresh and stores it
 * under the token key in MainApp's preferences, where JavascriptBridge.getDeviceToken reads it for
 * the page. getToken blocks on the network, and any failure is only printed, leaving the
 * previously stored token in place.
 */
package com.garlerel.main.service;

import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.garlerel.main.MainApp;
import com.garlerel.main.R;

public class IIDListenerService extends InstanceIDListenerService {

    @Override
    public final void onTokenRefresh() {
        // Generating new GCM token for push notifications
        try {
            // Define and request token
            String token = InstanceID.getInstance(this).getToken(this.getString(R.string.gcm_defaultSenderId), "GCM", null);

            // Update SharedPreferences on new token
            SharedPreferences.Editor editor = MainApp.getPrefs().edit();
            editor.putString("token", token);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
