/*
 * Covers the settings screens, the blacklist and whitelist screens, the guide pager, the share
 * message and the help dialog. setUp stores the app's version code as the guide version before
 * each test. main() launches the app at most once per test and turns to its settings page; open()
 * taps a row there and follows the activity it started. Small helpers tap views, read checkboxes
 * and text, and turn a drawable into the resource id it was loaded from. fling() and frames() feed
 * touch events and scroll frames to the guide pager.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.wifidirect.ui.LayoutSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screens, each opened from its row on the main screen's settings page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private Activity main;

    @Before
    public void setUp() {
        app = AppStart.app();
        // The guide version is set to the current version code before anything launches.
        PreferenceSetting.setGuideVersion(app, AppContext.getVersionCode(app));
    }

    /** Starts the app once and turns to its settings page. */
    private Activity main() {
        // JUnit makes a new instance for each test, so the app is launched at most once per test
        // and reused by later open() calls.
        if (main == null) {
            main = AppStart.launch();
            tap(main, R.id.btn_overflow);
            // Idling lets the switch to the settings page finish before rows are tapped.
            AppStart.idle(1000);
        }
        return main;
    }

    /** Taps a row of the settings page and returns the screen it starts. */
    private Activity open(int row) {
        tap(main(), row);
        // follow starts the activity that main last started and returns it.
        return AppStart.follow(main);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        // getCreatedFromResId gives the resource a drawable was loaded from, so images can be
        // compared by resource id.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void commonSettingsRowsFlipTheirBoxesAndPreferences() {
        Activity s = open(R.id.settings_common);
        // Each pair is a row and its checkbox. The test taps the row, not the box, and expects the
        // box to flip from on to off.
        int[][] rows = {
            {R.id.settings_common_confirm_receive, R.id.ckb_settings_common_confirm_receive},
            {R.id.settings_common_sound_incoming_file, R.id.ckb_settings_common_alert_incoming_file},
            {R.id.settings_common_vibrate_start_receive, R.id.ckb_settings_common_vibrate_start_receive},
            {R.id.settings_common_vibrate_user_join, R.id.ckb_settings_common_vibrate_user_join}};
        for (int[] row : rows) {
            assertTrue(checked(s, row[1]));
            tap(s, row[0]);
            assertFalse(checked(s, row[1]));
        }
        // Each of the four preferences has followed its box to false.
        assertFalse(PreferenceSetting.checkConfirmReceive(app));
        assertFalse(PreferenceSetting.checkAlertFileIncoming(app));
        assertFalse(PreferenceSetting.checkVibrateStartReceive(app));
        assertFalse(PreferenceSetting.checkVibrateUserJoin(app));
        tap(s, R.id.settings_common_vibrate_start_receive);
        assertTrue(PreferenceSetting.checkVibrateStartReceive(app));
        tap(s, R.id.settings_back);
        assertTrue(s.isFinishing());

        // Reopening the screen shows boxes read back from the stored preferences.
        Activity again = open(R.id.settings_common);
        assertFalse(checked(again, R.id.ckb_settings_common_confirm_receive));
        assertTrue(checked(again, R.id.ckb_settings_common_vibrate_start_receive));
    }

    @Test
    public void networkSettingsSaveThePasswordAndFlipCloseData() {
        // A password is stored while use-password stays off, so the editor starts hidden and the
        // box unticked.
        PreferenceSetting.setPassword(app, "stored-pw");
        Activity s = open(R.id.settings_network);
        View editor = s.findViewById(R.id.settings_network_text_password);
        EditText edit = (EditText) s.findViewById(R.id.edt_settings_network_text_password);
        assertEquals(View.GONE, editor.getVisibility());
        assertFalse(checked(s, R.id.ckb_settings_network_use_password));

        // Tapping the row opens the editor filled with the stored password, without yet ticking
        // the box.
        tap(s, R.id.settings_network_use_password);
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals("stored-pw", edit.getText().toString());
        edit.setText("new-password");
        // Saving hides the editor, ticks the box, turns the preference on and stores the new text.
        tap(s, R.id.btn_settings_network_save_password);
        assertEquals(View.GONE, editor.getVisibility());
        assertTrue(checked(s, R.id.ckb_settings_network_use_password));
        assertTrue(PreferenceSetting.checkUsePassword(app));
        assertEquals("new-password", PreferenceSetting.getPassword(app));

        // Tapping the ticked box itself turns the password off and keeps the editor hidden.
        tap(s, R.id.ckb_settings_network_use_password);
        assertFalse(checked(s, R.id.ckb_settings_network_use_password));
        assertFalse(PreferenceSetting.checkUsePassword(app));
        assertEquals(View.GONE, editor.getVisibility());

        // Both the row and its box toggle close-data, and each tap writes the preference.
        tap(s, R.id.settings_network_disable_data);
        assertTrue(checked(s, R.id.ckb_settings_network_disable_data));
        assertTrue(PreferenceSetting.checkCloseData(app));
        tap(s, R.id.settings_network_disable_data);
        assertFalse(PreferenceSetting.checkCloseData(app));
        tap(s, R.id.ckb_settings_network_disable_data);
        assertTrue(checked(s, R.id.ckb_settings_network_disable_data));
        assertTrue(PreferenceSetting.checkCloseData(app));
    }

    @Test
    public void passwordSaveIsEnabledFromEightCharactersOn() {
        Activity s = open(R.id.settings_network);
        tap(s, R.id.settings_network_use_password);
        EditText edit = (EditText) s.findViewById(R.id.edt_settings_network_text_password);
        View save = s.findViewById(R.id.btn_settings_network_save_password);
        // Save is enabled only from eight characters: an empty field and "1234567" (7) leave it
        // off, "12345678" (8) turns it on, and going back to 7 turns it off again.
        assertFalse(save.isEnabled());
        edit.setText("1234567");
        assertFalse(save.isEnabled());
        edit.setText("12345678");
        assertTrue(save.isEnabled());
        edit.setText("1234567");
        assertFalse(save.isEnabled());
    }

    private void addUser(String mac, String name, int photo, boolean blocked) {
        // Inserts a user through HistoryProvider; isBlocked puts them on the blacklist, otherwise
        // on the whitelist.
        HistoryProvider.UserInfo u = new HistoryProvider.UserInfo();
        u.macAddress = mac;
        u.userName = name;
        u.userPhoto = photo;
        u.isBlocked = blocked;
        HistoryProvider.insert(app, u);
    }

    @Test
    public void blockedAndTrustedListsShowTheirUsersAndRemoveOnTap() {
        // Ann with photo 2 and Bob with photo -1 are blocked; Cid with photo 0 is trusted.
        addUser("02:00:00:00:00:01", "Ann", 2, true);
        addUser("02:00:00:00:00:02", "Bob", -1, true);
        addUser("02:00:00:00:00:03", "Cid", 0, false);

        Activity black = open(R.id.settings_blacklist);
        ListView list = (ListView) black.findViewById(R.id.list_view);
        AppStart.idle(100);
        assertEquals(app.getString(R.string.settings_blacklist), text(black, R.id.settings_title));
        // The idle above let the list lay out, so its child count is the number of blocked users.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Ann", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // Photo 2 shows friend_avatar_3, and photo -1 shows friend_unknown.
        assertEquals(R.drawable.friend_avatar_3, resId(((ImageView) first.findViewById(R.id.photo)).getDrawable()));
        assertEquals(R.drawable.friend_unknown,
                resId(((ImageView) list.getChildAt(1).findViewById(R.id.photo)).getDrawable()));
        assertEquals(View.GONE, black.findViewById(R.id.text_empty).getVisibility());

        // Removing a user updates the list after an idle, with no reload by the test.
        first.findViewById(R.id.btn_remove).performClick();
        AppStart.idle(100);
        assertEquals(1, list.getChildCount());
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        AppStart.idle(100);
        assertEquals(0, list.getChildCount());
        // Once the last user is removed, the empty text replaces the list.
        assertEquals(View.VISIBLE, black.findViewById(R.id.text_empty).getVisibility());
        assertEquals(app.getString(R.string.settings_blacklist_empty), text(black, R.id.text_empty));

        Activity white = open(R.id.settings_whitelist);
        ListView whiteList = (ListView) white.findViewById(R.id.list_view);
        AppStart.idle(100);
        assertEquals(app.getString(R.string.settings_whitelist), text(white, R.id.settings_title));
        assertEquals(1, whiteList.getChildCount());
        assertEquals("Cid", ((TextView) whiteList.getChildAt(0).findViewById(R.id.name)).getText().toString());

        // a list screen that is closed stops following the lists
        ActivityController<BlackWhiteList> left = Robolectric.buildActivity(BlackWhiteList.class).setup();
        // The private observer field is read so the test can check that destroy unregisters it
        // from the list uri.
        ContentObserver observer = ReflectionHelpers.getField(left.get(), "mObserver");
        left.destroy();
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(HistoryProvider.CONTENT_URI_LIST)
                .contains(observer));
    }

    private static void fling(View v, float fromX, float toX) {
        // Sends a down at fromX, three moves at quarter steps 10 ms apart, then an up at toX after
        // 40 ms. For 0.8w to 0.2w the moves land at 0.65w, 0.5w and 0.35w.
        long down = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 3; i++) {
            float x = fromX + (toX - fromX) * i / 4;
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Robolectric draws no frames, and a scroll moves only as its view is drawn: play ~1 s of
     * frames, each making the computeScroll call that drawing the view makes.
     */
    private static void frames(View v) {
        // 60 frames of 16 ms give about 0.96 s, and each calls computeScroll as drawing would.
        for (int i = 0; i < 60; i++) {
            AppStart.idle(16);
            v.computeScroll();
        }
    }

    private static int selectedDot(LinearLayout dots) {
        // The assert inside fails if more than one dot looks selected. The method returns -1 when
        // none does.
        int selected = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (resId(dots.getChildAt(i).getBackground()) == R.drawable.welcome_dot_selected) {
                assertEquals(-1, selected);
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void guidePagesFollowAFlingAndDoneOpensTheMainScreen() {
        Activity guide = open(R.id.settings_userguide);
        LayoutSwitcher pages = (LayoutSwitcher) guide.findViewById(R.id.layout_switcher);
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.indicator);
        float w = pages.getWidth();
        // setup laid the pager out, so it has a real width to fling across.
        assertTrue(w > 0);

        // A right-to-left fling moves forward one page; the dots follow the page.
        fling(pages, w * 0.8f, w * 0.2f);
        frames(pages);
        assertEquals(1, pages.getCurrentPage());
        assertEquals(1, selectedDot(dots));
        fling(pages, w * 0.8f, w * 0.2f);
        frames(pages);
        assertEquals(2, selectedDot(dots));
        // A left-to-right fling moves back from page 2 to page 1.
        fling(pages, w * 0.2f, w * 0.8f);
        frames(pages);
        assertEquals(1, pages.getCurrentPage());
        assertEquals(1, selectedDot(dots));

        // a page set in code is where the next move counts from; unlaid, the pager is on page 0
        List<Integer> switches = new ArrayList<Integer>();
        pages.setOnSwitchListener(switches::add);
        // Setting page 0 in code makes the next forward fling report page 1, not 2, to the
        // listener.
        pages.setCurrentPage(0);
        fling(pages, w * 0.8f, w * 0.2f);
        frames(pages);
        assertEquals(Arrays.asList(1), switches);
        // A pager that was never laid out reports page 0.
        assertEquals(0, new LayoutSwitcher(guide).getCurrentPage());

        tap(guide, R.id.done);
        assertTrue(guide.isFinishing());
        assertTrue(AppStart.follow(guide) instanceof WifiDirectActivity);
    }

    @Test
    public void shareMessageOpensComposeOrToastsWhenNothingTakesIt() {
        Activity share = open(R.id.settings_share);
        // With no app taking smsto, the tap only shows a toast and starts nothing.
        tap(share, R.id.send_mms);
        assertEquals(app.getString(R.string.settings_share_nomms), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(share).getNextStartedActivity());

        ComponentName sms = new ComponentName("org.example.sms", "org.example.sms.Compose");
        // Registering a component with a SENDTO filter for the smsto scheme gives the tap a
        // handler, so compose starts.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sms, filter);
        tap(share, R.id.send_mms);
        Intent compose = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("smsto:", compose.getDataString());
        // The body is the share description followed directly by the share url.
        assertEquals(app.getString(R.string.settings_share_desc) + app.getString(R.string.settings_share_url),
                compose.getStringExtra("sms_body"));
        assertTrue(compose.getStringExtra("sms_body").contains(": http"));
    }

    @Test
    public void feedbackAndSettingsActivityOpenAndTheirRowsStartTheScreens() {
        Activity feedback = Robolectric.buildActivity(FeedBack.class).setup().get();
        tap(feedback, R.id.settings_back);
        assertTrue(feedback.isFinishing());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each entry holds a row, the screen it must start and the TYPE extra it must carry.
        // Screens that get no extra use 0, which is getIntExtra's default here.
        Object[][] rows = {
            {R.id.settings_common, CommonSettings.class, 0},
            {R.id.settings_network, NetworkSettings.class, 0},
            {R.id.settings_blacklist, BlackWhiteList.class, BlackWhiteList.TYPE_BLACK_LIST},
            {R.id.settings_whitelist, BlackWhiteList.class, BlackWhiteList.TYPE_WHITE_LIST},
            {R.id.settings_userguide, UserGuide.class, 0},
            {R.id.settings_feedback, FeedBack.class, 0},
            {R.id.settings_about, About.class, 0}};
        for (Object[] row : rows) {
            tap(settings, (Integer) row[0]);
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            assertEquals(row[2], started.getIntExtra(BlackWhiteList.TYPE, 0));
        }
        tap(settings, R.id.settings_back);
        assertTrue(settings.isFinishing());

        // exit hands over to the main screen, which leaves (MainScreenTest)
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Exit finishes the settings screen and starts the main screen with the EXIT extra set.
        tap(settings, R.id.settings_exit);
        assertTrue(settings.isFinishing());
        Intent main = shadowOf(settings).getNextStartedActivity();
        assertEquals(WifiDirectActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(SettingsActivity.EXIT, false));
    }

    @Test
    public void moreAppsRowOpensTheOffersWall() {
        tap(main(), R.id.settings_more_app);
        // Tapping the row must show a dialog at once; the test takes the latest one.
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wall.isShowing());
        assertEquals("Offers wall (stand-in)", shadowOf(wall).getTitle().toString());
    }

    @Test
    public void helpDialogShowsItsTitleTextAndOk() {
        // A plain Activity is enough to host the dialog.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HelpDialog help = new HelpDialog(host);
        help.show();
        assertEquals(app.getString(R.string.wifi_p2p_help_dialog_title), shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getView().isShown());
        assertEquals(app.getString(R.string.wifi_p2p_help_dialog_content),
                ((TextView) ((android.view.ViewGroup) shadowOf(help).getView()).getChildAt(0)).getText().toString());
        // OK is the dialog's neutral button; clicking it dismisses the dialog once the looper has
        // idled.
        View ok = help.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.dlg_ok), ((TextView) ok).getText().toString());
        ok.performClick();
        AppStart.idle(100);
        assertFalse(help.isShowing());
    }
}
