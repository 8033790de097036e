package com.android.wifidirect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.wifidirect.service.FileTransferService;
import com.android.wifidirect.service.WifiDirectService;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as its host would: the launcher activity, then each activity it starts in turn,
 * with the app's services created for real when they are bound.
 */
public class AppStart {

    /**
     * Static, so that stopServices can destroy every controller created since the last stop. Each
     * serveServices call adds two.
     */
    private static final ArrayList<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

    /** The WifiDirectService that serveServices created last. */
    public static WifiDirectService wifiService;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Plays the system's part for bindService: the real services hand out their binders. */
    public static void serveServices() {
        Application app = app();
        // Created for real. Its binder is then registered so that the app's bindService connects
        // to this very instance.
        WifiDirectService wifi = wifiService = serve(Robolectric.buildService(WifiDirectService.class)).create().get();
        Intent wifiIntent = new Intent(app, WifiDirectService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(wifiIntent, wifiIntent.getComponent(),
                wifi.onBind(wifiIntent));
        FileTransferService files = serve(Robolectric.buildService(FileTransferService.class)).create().get();
        Intent filesIntent = new Intent(app, FileTransferService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(filesIntent, filesIntent.getComponent(),
                files.onBind(filesIntent));
    }

    private static <T extends android.app.Service> ServiceController<T> serve(ServiceController<T> controller) {
        services.add(controller);
        return controller;
    }

    /** Destroys the services that serveServices created, closing their sockets and threads. */
    public static void stopServices() {
        // The list is cleared before destroying, so the next test starts empty even if a destroy
        // throws.
        ArrayList<ServiceController<?>> served = new ArrayList<ServiceController<?>>(services);
        services.clear();
        for (ServiceController<?> controller : served) {
            controller.destroy();
        }
    }

    public static void idle(long millis) {
        // Advances only the main looper's clock, running the tasks due in that span. No real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Launches the launcher activity and lets its 2 s pass; returns the activity it starts. */
    public static Activity launch() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen starts the next activity once its 2 s have passed.
        idle(2000);
        return follow(welcome);
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            // Returns null when the activity started nothing.
            return null;
        }
        try {
            // The intent must name a component. An implicit intent would make getComponent() null
            // here.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity next = Robolectric.buildActivity(cls, intent).setup().get();
            // Lets the new activity's first posted work run.
            idle(100);
            return next;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
