/*
 * Helpers that let tests drive the app as the system would. launch resolves the package's launch
 * intent and builds that activity through setup. startService resolves a service by its intent
 * action and runs create, then one start command. The other helpers read back from the WebView
 * shadow, the toolbar menu and the log. launch and clickMenu idle the main looper, so work posted
 * to it has run before a test asserts.
 */
package com.garlerel.main;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Does the host's part: starts the app from its launch intent and the services by their manifest actions. */
public final class Host {

    private Host() {
    }

    /**
     * Extras, when given, are added to the launch intent so the activity sees them from onCreate;
     * a null bundle leaves the intent as the package manager gave it. getLaunchIntentForPackage
     * gives null when no launcher activity is declared, and getComponent below then throws
     * NullPointerException.
     */
    public static ActivityController<? extends Activity> launch(Bundle extras) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Class<?> activity = Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static void startService(String action, Bundle extras) throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        // resolveService gives null when no service in the package answers the action, and this
        // line then throws NullPointerException. The extras are added after resolution, which does
        // not look at extras.
        Class<?> service = Class.forName(context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // startCommand(0, 1) delivers the intent once, with flags 0 and start id 1; the service is
        // never destroyed here.
        Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    public static RecordingWebView web(Activity activity) {
        // Shadow.extract gives the shadow Robolectric installed for this WebView; the cast only
        // succeeds when RecordingWebView is the shadow configured for WebView.
        return Shadow.extract((WebView) activity.findViewById(R.id.activity_main_webview));
    }

    /**
     * performIdentifierAction runs the item's action as a tap would, through the activity's
     * options-item handling; idling afterwards lets anything that handling posted to the main
     * thread run.
     */
    public static void clickMenu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.activity_main_toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean showsErrorPage(Activity activity) {
        // The error page is matched against the last loadData content, percent-decoded first
        // because content given to loadData may be encoded.
        String page = Uri.decode(web(activity).getLastLoadData().data);
        return page.contains(activity.getString(R.string.no_connection_error));
    }

    public static boolean logged(String tag, String text) {
        // True when any message logged under the tag contains the text; ShadowLog keeps every
        // message of the test, so an earlier matching entry also counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }
}
