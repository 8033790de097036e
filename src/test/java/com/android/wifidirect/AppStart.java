package com.android.wifidirect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.wifidirect.service.FileTransferService;
import com.android.wifidirect.service.WifiDirectService;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host would: the launcher activity, then each activity it starts in turn,
 * with the app's services created for real when they are bound.
 */
public class AppStart {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Plays the system's part for bindService: the real services hand out their binders. */
    public static void serveServices() {
        Application app = app();
        WifiDirectService wifi = Robolectric.buildService(WifiDirectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiDirectService.class),
                wifi.onBind(new Intent(app, WifiDirectService.class)));
        FileTransferService files = Robolectric.buildService(FileTransferService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileTransferService.class),
                files.onBind(new Intent(app, FileTransferService.class)));
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches the launcher activity and lets its 2 s pass; returns the activity it starts. */
    public static Activity launch() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle(2000);
        return follow(welcome);
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity next = Robolectric.buildActivity(cls, intent).setup().get();
            idle(100);
            return next;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
