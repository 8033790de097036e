package com.android.wifidirect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.android.wifidirect.host.UpdateServer;

import java.io.IOException;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The update server for the start (README): the stand-in server with the device's network connected.
 */
public class UpdateStart {

    /**
     * Starts the stand-in update server (close() stops it), serving a version document with
     * -Dupdate.versionCode (default: the app's own).
     */
    public static UpdateServer up() throws IOException {
        Context app = AppStart.app();
        // The device is reported as connected to Wi-Fi, so the update check finds a network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        UpdateServer updates = new UpdateServer();
        // When the property is missing or not a number, Integer.getInteger returns the app's own
        // version code.
        int code = Integer.getInteger("update.versionCode", AppContext.getVersionCode(app));
        updates.serveVersion(code, "v" + code, "Version " + code);
        return updates;
    }

    /** Opens About from the main screen, clicks its update check and prints what the check shows. */
    public static void check(Activity main) throws InterruptedException {
        main.findViewById(R.id.settings_about).performClick();
        Activity about = AppStart.follow(main);
        about.findViewById(R.id.check_update).performClick();
        String checking = main.getString(R.string.checking_new_version);
        // Up to 200 rounds of 50 ms sleep and 100 ms looper time, about 30 s. If neither result
        // appears, it returns without printing.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            AppStart.idle(100);
            // An activity started from About means a new version was found.
            Activity dialog = AppStart.follow(about);
            if (dialog != null) {
                System.out.println("== update: " + dialog.getString(R.string.new_version_found) + ": "
                        + ((TextView) dialog.findViewById(R.id.update_message)).getText());
                return;
            }
            // Any latest toast other than the checking one is the result. With no toast at all the
            // text is null, which also ends the loop.
            if (!checking.equals(ShadowToast.getTextOfLatestToast())) {
                System.out.println("== update: " + ShadowToast.getTextOfLatestToast());
                return;
            }
        }
    }
}
