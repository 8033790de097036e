/*
 * Drives the main screen of an unpaid start, with the app's services served, and checks the ad
 * banner in framelayout_middle: its delayed slide-in and rounded drawing, its close and the points
 * offer that follows, its later return, and its removal once points exist. Time moves only through
 * AppStart.idle on the main looper, and native graphics mode makes draw produce real pixels for
 * the corner checks.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.wifidirect.ui.AdViewWrapper;


import net.youmi.android.offers.PointsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The ad banner on the main screen, and the points that remove it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdBannerTest {

    private final Application mApp = AppStart.app();
    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    @Test
    public void unpaidStartSlidesTheBannerInOnceAnAdArrivesAndDrawsItRounded() {
        FrameLayout middle = start().findViewById(R.id.framelayout_middle);
        AdViewWrapper banner = banner(middle);
        assertNotNull(banner);
        assertEquals(View.INVISIBLE, banner.getVisibility());

        AppStart.idle(2000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, shadowOf(banner).getAnimations().size());
        assertTrue(shadowOf(banner).getAnimations().get(0) instanceof TranslateAnimation);

        AppStart.idle(500);
        Bitmap bitmap = Bitmap.createBitmap(banner.getWidth(), banner.getHeight(), Bitmap.Config.ARGB_8888);
        banner.draw(new Canvas(bitmap));
        // Two pixels above the bottom edge at the middle is the banner's fill colour, while both
        // right-hand corner pixels stay fully transparent (0), as the rounded drawing leaves them.
        assertEquals(0xFF1565C0, bitmap.getPixel(banner.getWidth() / 2, banner.getHeight() - 2));
        assertEquals(0, bitmap.getPixel(banner.getWidth() - 1, 0));
        assertEquals(0, bitmap.getPixel(banner.getWidth() - 1, banner.getHeight() - 1));

        // moved to another place at the same size, it still draws the banner
        ViewGroup.LayoutParams lp = banner.getLayoutParams();
        // Removing and re-adding with the same LayoutParams detaches and reattaches the view; the
        // banner must still draw its fill afterwards.
        middle.removeView(banner);
        middle.addView(banner, lp);
        AppStart.idle(100);
        // Clearing to 0 first means the colour read next can only come from this second draw.
        bitmap.eraseColor(0);
        banner.draw(new Canvas(bitmap));
        assertEquals(0xFF1565C0, bitmap.getPixel(banner.getWidth() / 2, banner.getHeight() - 2));
    }

    @Test
    public void closingTheBannerOffersTheWallAndTheBannerComesBack() {
        FrameLayout middle = start().findViewById(R.id.framelayout_middle);
        AdViewWrapper banner = banner(middle);
        AppStart.idle(2500);

        closeButton(banner).performClick();
        AppStart.idle(500);
        // Half a second after the close the banner is gone but the offer dialog has not appeared
        // yet; it shows after another 500 ms.
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppStart.idle(500);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.youmi_remove_banner), shadowOf(offer).getMessage());
        assertEquals(mApp.getString(R.string.youmi_get_points_nexttime),
                offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        Button getPoints = offer.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(mApp.getString(R.string.youmi_get_points_now), getPoints.getText());
        getPoints.performClick();
        AppStart.idle(100);
        // The positive button leads on to a further dialog, so the latest dialog is no longer the
        // offer.
        assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());

        // Time since the close so far is 500 + 500 + 100 = 1100 ms, so 28800 more makes 29900 ms,
        // and the next 30200 makes 60100 ms.
        AppStart.idle(28800); // 29.9 s after the close: before the earliest comeback (30 s)
        assertEquals(View.GONE, banner.getVisibility());
        AppStart.idle(30200); // past the latest (60 s)
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void pointsGivenLaterRemoveTheBanner() {
        FrameLayout middle = start().findViewById(R.id.framelayout_middle);
        assertNotNull(banner(middle));
        AppStart.idle(2500);

        // Points granted while the banner is up take it out of the layout entirely, not just hide
        // it, and a dialog reports the removal.
        PointsManager.getInstance(mApp).givePoints(100);
        AppStart.idle(100);
        assertNull(banner(middle));
        assertEquals(mApp.getString(R.string.youmi_banner_removed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aStartWithPointsShowsNoBanner() {
        // With points held before launch no banner is ever added, even after the 2500 ms that
        // otherwise shows it.
        PointsManager.getInstance(mApp).givePoints(100);
        FrameLayout middle = start().findViewById(R.id.framelayout_middle);
        AppStart.idle(2500);
        assertNull(banner(middle));
    }

    /** The main screen of a first run, the guide skipped, with the app's services served. */
    private WifiDirectActivity start() {
        PreferenceSetting.setGuideVersion(mApp, AppContext.getVersionCode(mApp));
        AppStart.serveServices();
        return (WifiDirectActivity) AppStart.launch();
    }

    private static AdViewWrapper banner(ViewGroup middle) {
        for (int i = 0; i < middle.getChildCount(); i++) {
            if (middle.getChildAt(i) instanceof AdViewWrapper) {
                return (AdViewWrapper) middle.getChildAt(i);
            }
        }
        return null;
    }

    private static Button closeButton(ViewGroup banner) {
        // The first Button child of the banner is taken as its close button; a banner without one
        // fails the test.
        for (int i = 0; i < banner.getChildCount(); i++) {
            if (banner.getChildAt(i) instanceof Button) {
                return (Button) banner.getChildAt(i);
            }
        }
        throw new AssertionError("no close button");
    }
}
