/*
 * Checks the first-run tips, the clings laid over the main screen, and the order in which they
 * follow one another. The helpers drive the screen the way a finger would: by touches dispatched
 * at window coordinates, and by frames the pager scroll needs. Each test checks both the tip that
 * is shown and the preference stored when it goes. The first test covers legacy Wi-Fi mode, where
 * each tip ends on its action. The second covers p2p mode, where the group tip never appears, and
 * a restart brings no tip back once the others are stored.
 */
package com.android.wifidirect;

import static com.android.wifidirect.MainScreenTest.click;
import static com.android.wifidirect.MainScreenTest.p2pState;
import static com.android.wifidirect.MainScreenTest.start;
import static com.android.wifidirect.MainScreenTest.wifiState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.wifidirect.host.P2pPeersShadow;
import com.android.wifidirect.ui.LayoutSwitcher;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class TipsTest {

    /**
     * The four tip views, in the order the first test meets them; shownTip and stored both rely on
     * this set.
     */
    private static final int[] TIPS = {R.id.power_cliping, R.id.create_group_cliping, R.id.connect_cliping,
            R.id.slide_cliping};

    @After
    public void tearDown() {
        MainScreenTest.stopServices();
    }

    /** The tip on screen, 0 for none. */
    private static int shownTip(WifiDirectActivity main) {
        int shown = 0;
        for (int tip : TIPS) {
            if (main.findViewById(tip).getVisibility() == View.VISIBLE) {
                // At most one tip may be visible at a time; a second visible one fails here.
                assertEquals(0, shown);
                shown = tip;
            }
        }
        return shown;
    }

    /** Whether a touch at the centre of the view goes through the tip (its hole) to the screen. */
    private static boolean holeOver(WifiDirectActivity main, int tip, View target) {
        View cling = main.findViewById(tip);
        Rect r = new Rect();
        Rect c = new Rect();
        target.getGlobalVisibleRect(r);
        cling.getGlobalVisibleRect(c);
        // The cling receives the event in its own coordinates, so the target's global centre is
        // shifted by the cling's top-left corner.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.exactCenterX() - c.left,
                r.exactCenterY() - c.top, 0);
        // A touch near the cling's bottom-left corner must be consumed, so a passing hole check
        // proves the cling blocks touches elsewhere rather than ignoring all of them.
        MotionEvent corner = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, c.height() - 2, 0);
        return !cling.dispatchTouchEvent(down) && cling.dispatchTouchEvent(corner);
    }

    /** One event of a finger that went down at the given time, at window coordinates, as it reaches the window. */
    private static void finger(WifiDirectActivity main, long down, long at, int action, float x, float y) {
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    /** A quick swipe to the left across the view's top, above the tip's box. */
    private static void swipeLeft(WifiDirectActivity main, View over) {
        Rect r = new Rect();
        over.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        // The finger starts 100 px right of centre and 20 px below the top, then moves five steps
        // of 40 px, 10 ms apart, and lifts at 200 px left of the start at 60 ms.
        float x = r.exactCenterX() + 100;
        float y = r.top + 20;
        finger(main, t, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            finger(main, t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 40 * i, y);
        }
        finger(main, t, t + 60, MotionEvent.ACTION_UP, x - 200, y);
    }

    /** The pager's scroll runs frame by frame from the display's draw pass, which Robolectric does not make. */
    private static void frames(View pager, int millis) {
        // Advances the scroll in 20 ms steps; 1000 ms gives 50 computeScroll calls, each followed
        // by looper idle time.
        for (int t = 0; t < millis; t += 20) {
            pager.computeScroll();
            AppStart.idle(20);
        }
    }

    /** A real tap on the tip's button. */
    private static void dismissWithItsButton(WifiDirectActivity main, int tip) {
        Rect r = new Rect();
        main.findViewById(tip).findViewById(R.id.btn_clip).getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        finger(main, t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
        finger(main, t, t + 50, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
        AppStart.idle(1000);
    }

    private static boolean stored(int tip) {
        Context app = AppStart.app();
        // Any id other than the first three falls to the slide tip's preference.
        return tip == R.id.power_cliping ? PreferenceSetting.powerClipped(app)
                : tip == R.id.create_group_cliping ? PreferenceSetting.createGroupClipped(app)
                : tip == R.id.connect_cliping ? PreferenceSetting.connectClipped(app) : PreferenceSetting.slideClipped(app);
    }

    @Test
    public void firstRunTipsEachGoOnTheirActionOrButtonAndTheNextFollows() {
        WifiDirectActivity main = start(false, false);
        assertEquals(R.id.power_cliping, shownTip(main));
        assertTrue(holeOver(main, R.id.power_cliping, main.findViewById(R.id.btn_power)));

        click(main, R.id.btn_power);
        assertTrue(stored(R.id.power_cliping));
        // The group tip is expected only after Wi-Fi has reported enabling and then enabled.
        wifiState(WifiManager.WIFI_STATE_ENABLING);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(R.id.create_group_cliping, shownTip(main));
        assertTrue(holeOver(main, R.id.create_group_cliping, main.findViewById(R.id.btn_create_group)));

        dismissWithItsButton(main, R.id.create_group_cliping);
        assertTrue(stored(R.id.create_group_cliping));
        assertEquals(0, shownTip(main));

        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        // A single scan result and its broadcast fill the list with one row, the row that the
        // connect tip's hole must cover.
        shadowOf(wifi).setScanResults(List.of(
                ShadowScanResult.newInstance("Kuaichuan-2-Bob", "02:00:00:00:00:02", "[ESS]", -50, 2412)));
        main.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppStart.idle(1000);
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(R.id.connect_cliping, shownTip(main));
        assertTrue(holeOver(main, R.id.connect_cliping, list.getChildAt(0)));

        // Clicking the row is the connect tip's own action, so it is stored without the tip's
        // button.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppStart.idle(1000);
        assertTrue(stored(R.id.connect_cliping));
        assertEquals(R.id.slide_cliping, shownTip(main));
        // the hole is the pager but for the tip's own box: a touch above the box goes through
        LayoutSwitcher pager = main.findViewById(R.id.layout_switcher);
        Rect p = new Rect();
        pager.getGlobalVisibleRect(p);
        // A touch 20 px below the pager's top is not consumed, while the tip's box itself is not
        // part of the hole.
        assertFalse(main.findViewById(R.id.slide_cliping).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.exactCenterX(), p.top + 20, 0)));
        swipeLeft(main, pager);
        // Without these frames the pager never completes the swipe, and the page stays 0.
        frames(pager, 1000);
        assertEquals(1, pager.getCurrentPage());
        assertTrue(stored(R.id.slide_cliping));
        // The slide tip is stored at once but only disappears after further idle time.
        AppStart.idle(1000);
        assertEquals(0, shownTip(main));
    }

    @Test
    public void p2pModeSkipsTheGroupTipTheConnectTipWaitsForADiscoveredPeerAndNoneComesBack() {
        WifiDirectActivity main = start(true, false);
        assertEquals(R.id.power_cliping, shownTip(main));
        // Dismissing with the button stores the tip just as its action would.
        dismissWithItsButton(main, R.id.power_cliping);
        assertTrue(stored(R.id.power_cliping));

        click(main, R.id.btn_power);
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        AppStart.idle(2000);
        // In p2p mode no group tip follows the power tip, and no connect tip appears while the
        // peer list is empty.
        assertEquals(0, shownTip(main));

        WifiP2pDevice bob = new WifiP2pDevice();
        bob.deviceName = "Bob";
        bob.deviceAddress = "02:00:00:00:00:02";
        bob.status = WifiP2pDevice.AVAILABLE;
        P2pPeersShadow.setPeers(bob);
        AppStart.idle(3000);
        // The connect tip appears only once a discovered peer is listed.
        assertEquals(R.id.connect_cliping, shownTip(main));
        dismissWithItsButton(main, R.id.connect_cliping);
        assertEquals(R.id.slide_cliping, shownTip(main));
        dismissWithItsButton(main, R.id.slide_cliping);
        assertEquals(0, shownTip(main));
        // The group tip was never shown, so it is never stored either.
        assertFalse(stored(R.id.create_group_cliping));

        MainScreenTest.stopServices();
        // A fresh start with the peer listed again shows no tip, because each tip it could show is
        // already stored.
        main = start(true, false);
        click(main, R.id.btn_power);
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        AppStart.idle(3000);
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(0, shownTip(main));
    }
}
