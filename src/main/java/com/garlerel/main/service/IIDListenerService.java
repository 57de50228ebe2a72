package com.garlerel.main.service;

import android.content.SharedPreferences;

import com.google.android.gms.iid.a;
import com.google.android.gms.iid.b;
import com.garlerel.main.MainApp;
import com.garlerel.main.R;

public class IIDListenerService extends b {

    @Override
    public final void b() {
        // Generating new GCM token for push notifications
        try {
            // Define and request token
            String token = a.b(this).a(this.getString(R.string.gcm_defaultSenderId), "GCM", null);

            // Update SharedPreferences on new token
            SharedPreferences.Editor editor = MainApp.getPrefs().edit();
            editor.putString("token", token);
            editor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
