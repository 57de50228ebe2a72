/*
 * Exposes native actions to the page in MainActivity's WebView, which registers one instance under
 * the name Android. The page calls these methods on a WebView background thread, so anything that
 * touches views or dialogs is posted to the activity's UI thread. Preference reads and writes go
 * straight to the shared store from MainApp. Links the page hands over are opened by other apps,
 * and each action is reported to Analytics.
 */
package com.garlerel.main.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.garlerel.main.MainApp;
import com.garlerel.main.R;
import com.garlerel.main.analytics.Analytics;

import java.net.MalformedURLException;
import java.net.URL;

final class JavascriptBridge {

    final MainActivity activity;

    JavascriptBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void appOpen(String stringUrl) {

        // new URL throws MalformedURLException for a string without a known protocol, such as a
        // bare path, so only absolute URLs reach the external viewer; otherwise the 404 page from
        // resources opens instead, and the click is logged in both cases.
        try {

            // Validate external URL
            URL url = new URL(stringUrl);

            this.activity.startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse(url.toString())
            ));
        } catch (MalformedURLException e) {
            // Fallback to 404 page
            Analytics.logError(e.getMessage(), e.getMessage(), e);
            this.activity.startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse(this.activity.getString(R.string.url_404))
            ));
        }

        Analytics.logEvent("click_external");
    }

    @JavascriptInterface
    public final String getDeviceToken() {
        Log.i("Acme", "Sending push token to server");
        // Returns the token IIDListenerService stored, or an empty string if no token refresh has
        // happened yet.
        return MainApp.getPrefs().getString("token", "");
    }

    @JavascriptInterface
    public final void setCSPhoneNo(String csPhoneNo) {

        // Writes only when the value differs, so repeated calls with the same number skip the
        // synchronous commit; the call item in MainActivity's menu dials this stored number.
        SharedPreferences prefs = MainApp.getPrefs();

        // Only do something if the data has changed
        if (!prefs.getString("cs_phone_no", "").equals(csPhoneNo)) {

            // Save CS phone number in shared prefs
            prefs.edit().putString("cs_phone_no", csPhoneNo).commit();
        }
    }

    @JavascriptInterface
    public final void showErrorPage() {
        // Drive the WebView on its UI thread, not on the bridge's
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showErrorPage(activity.webView);
            }
        });
    }

    @JavascriptInterface
    public final void showUpdateDialog() {

        // Show dialog to update application on native bridge
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        // Set alert dialog message
        builder.setMessage(
                this.activity.getString(R.string.new_version)
        ).setCancelable(false).setPositiveButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The store_native string is formatted with the package name to open the
                        // store app directly; if no app handles it, the store_fallback form of the
                        // same address is tried.
                        try {
                            activity.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.store_native, activity.getPackageName()))
                            ));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(
                                    Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.store_fallback, activity.getPackageName()))
                            ));
                        }
                        Analytics.logEvent("click_update");
                    }
                }
        );

        // Setup dialog on the UI thread, as the bridge's thread has no Looper
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The builder is only turned into a dialog here on the UI thread; the anonymous
                // Runnable can use it because it is effectively final.
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }
}
