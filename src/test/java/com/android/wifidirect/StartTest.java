/*
 * Checks that the guide appears only on the first launch, and that the main screen then opens on
 * its first page with the connect layout shown.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.wifidirect.ui.LayoutSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs even when an assertion fails, so the services served for one test are stopped before
     * the next test starts.
     */
    @After
    public void stopServices() {
        AppStart.stopServices();
    }

    @Test
    public void firstStartPassesTheGuideAndASecondGoesStraightToTheMainScreen() {
        AppStart.serveServices();
        Activity guide = AppStart.launch();
        assertTrue(guide instanceof UserGuideAlias);
        guide.findViewById(R.id.done).performClick();
        Activity main = AppStart.follow(guide);
        assertTrue(main instanceof WifiDirectActivity);
        assertEquals(0, ((LayoutSwitcher) main.findViewById(R.id.layout_switcher)).getCurrentPage());
        assertTrue(main.findViewById(R.id.layout_connect).isShown());

        // The second launch lands on the main screen with no click at all, so finishing the guide
        // must persist across launches.
        assertTrue(AppStart.launch() instanceof WifiDirectActivity);
    }
}
