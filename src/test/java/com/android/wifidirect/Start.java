/*
 * Runs the app's start from launch to the main screen and finishes with an update check against a
 * local update server. The server is opened in try-with-resources, so it is closed even when a
 * step throws. Control goes from a click-through loop over the screens before the main one, to a
 * pass over the main screen's views, to a render of the window into a bitmap. The About screen is
 * only opened after the picture is taken, and the services are stopped before the server closes.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.wifidirect.host.UpdateServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README): the launcher, the guide on a first run, then the main
 * screen, whose visible texts are printed and whose picture is written to target/main-screen.png.
 * Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (UpdateServer updates = UpdateStart.up()) {
            AppStart.serveServices();
            Activity activity = AppStart.launch();
            // Each screen before the main one must offer a view with the id done; clicking it is
            // what leads to the next activity that follow() returns.
            while (!(activity instanceof WifiDirectActivity)) {
                System.out.println("== " + activity.getClass().getSimpleName());
                activity.findViewById(R.id.done).performClick();
                activity = AppStart.follow(activity);
            }
            // Lets the main looper run for 3000 ms so the main screen's posted work has settled
            // before its texts and picture are taken.
            AppStart.idle(3000);
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
            printTexts(activity.findViewById(R.id.layout_main));
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== picture: target/main-screen.png");
            // Runs after the picture is written, so the About screen it opens never appears in it.
            UpdateStart.check(activity);
            AppStart.stopServices();
        }
    }

    /**
     * Depth-first walk that prints each shown non-empty TextView, buttons included. A hidden view
     * ends the walk for its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
