/*
 * Drives the app's update feature end to end under Robolectric, against a local HTTPS server that
 * each test feeds with version documents and an APK. setUp gives each test a connected Wi-Fi
 * network, mounted storage and the signing key KEY on the app's package. It also records the
 * installed version code, so tests can serve the same version or a newer one. Checks are reached
 * through the About screen, or through a launch with the power-clipped preference set. Downloads
 * are reached through the update dialog's yes button into UpdateDownloadService, whose worker and
 * notifications the helpers at the end step through.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.wifidirect.host.UpdateServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Update check and download against the stand-in update server. The device plays its part: a connected
 * network, a mounted card, the app's signing certificate, and (for the package manager, which can't
 * read signatures from an archive under Robolectric) what the downloaded archive holds.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * KEY is installed as the app's own signature in setUp, and an archive must carry it to be
     * accepted; OTHER_KEY is simply a different signature.
     */
    private static final Signature KEY = new Signature("3082aa01");
    private static final Signature OTHER_KEY = new Signature("3082bb02");
    /**
     * The served APK body; only its length and its byte-for-byte equality with the written file
     * matter.
     */
    private static final byte[] APK = new byte[4000];

    private Application app;
    private UpdateServer updates;
    /**
     * The installed version code; tests serve current + 1 for a newer version and current for the
     * same one.
     */
    private int current;

    @Before
    public void setUp() throws Exception {
        app = AppStart.app();
        updates = new UpdateServer();
        current = AppContext.getVersionCode(app);
        // Makes any AsyncTask the app starts run its background work at once on the calling thread
        // instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reports an active, connected Wi-Fi network to the app.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the installed package the single signature KEY, which the archive's signature from
        // archiveHolds is compared with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {KEY};
        PreferenceSetting.setGuideVersion(app, current);
    }

    @After
    public void tearDown() {
        AppStart.stopServices();
        updates.close();
        // Cleared here as well as in close(), because the network-error check sets these
        // properties again after closing the server.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void checkFromAboutOffersANewerVersionAndToastsTheOtherOutcomes() {
        AppStart.serveServices();
        Activity main = AppStart.launch();
        // Opens About from the main screen's settings entry.
        main.findViewById(R.id.settings_about).performClick();
        Activity about = AppStart.follow(main);
        Button check = (Button) about.findViewById(R.id.check_update);

        updates.serveVersion(current + 1, "2.0", "Faster transfers");
        check.performClick();
        // The toast appears on the click itself, before the looper is idled.
        assertEquals(app.getString(R.string.checking_new_version), ShadowToast.getTextOfLatestToast());
        AppStart.idle(100);
        Activity dialog = AppStart.follow(about);
        assertTrue(dialog instanceof UpdateNotificationActivity);
        assertEquals("Faster transfers", ((TextView) dialog.findViewById(R.id.update_message)).getText().toString());
        // Empties the recorded service starts, so the null below shows that the no button started
        // no download.
        clearStartedServices();
        dialog.findViewById(R.id.btn_no).performClick();
        assertTrue(dialog.isFinishing());
        assertNull(shadowOf(dialog).getNextStartedService());

        // An equal version code is not newer, so the check ends with the no-new-version toast and
        // no dialog.
        updates.serveVersion(current, "1.0", "Same");
        assertEquals(R.string.no_new_version, checkFrom(about));

        // Reads the proxy port the server set. After close(), the properties are pointed back at
        // that now-closed port, so the connection is refused and the check reports a network
        // error.
        int port = Integer.getInteger("https.proxyPort");
        updates.close();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        assertEquals(R.string.network_error, checkFrom(about));
    }

    @Test
    public void versionCodesCompareAsNumbers() {
        // Installed version 9 against served 8 and then 10. A text comparison would rank "10"
        // below "9" and miss the update, so the dialog for 10 shows that the codes are compared as
        // numbers.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 9;
        Activity about = Robolectric.buildActivity(About.class).setup().get();
        updates.serveVersion(8, "0.8", "Older");
        assertEquals(R.string.no_new_version, checkFrom(about));
        updates.serveVersion(10, "1.0", "Newer");
        about.findViewById(R.id.check_update).performClick();
        AppStart.idle(100);
        assertTrue(AppStart.follow(about) instanceof UpdateNotificationActivity);
    }

    @Test
    public void laterStartChecksSilentlyAndOpensTheDialogOnlyForANewerVersion() {
        AppStart.serveServices();
        updates.serveVersion(current + 1, "2.0", "Newer");
        AppStart.launch();
        AppStart.idle(1000);
        // Without the power-clipped preference, a launch makes no version request at all.
        assertEquals(0, updates.hits(UpdateServer.VERSION_PATH));

        PreferenceSetting.setPowerClipped(app, true);
        updates.serveVersion(current, "1.0", "Same");
        Activity main = AppStart.launch();
        // The check is not made during launch; it only runs once the looper is idled.
        assertEquals(0, updates.hits(UpdateServer.VERSION_PATH));
        AppStart.idle(1000);
        assertEquals(1, updates.hits(UpdateServer.VERSION_PATH));
        // Same version: the check stays silent and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        updates.serveVersion(current + 1, "2.0", "Newer");
        main = AppStart.launch();
        AppStart.idle(1000);
        assertTrue(AppStart.follow(main) instanceof UpdateNotificationActivity);
        // No toast at any point: the launch check shows neither the checking, the no-new-version
        // nor an error toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void downloadWritesTheCheckedApkAndOpensTheInstaller() throws Exception {
        // Reaches the update dialog through a start check and takes the service intent its yes
        // button sent, without yet running it.
        Intent service = download(current + 1);
        File apk = new File(Config.getUpdateDownloadPath(app));
        // Neither the download file's folder nor its parent exists yet, so the download has to
        // create them.
        assertFalse(apk.getParentFile().getParentFile().exists());
        // The archive carries the app's package name and KEY, so it passes the check.
        archiveHolds(app.getPackageName(), KEY);

        ServiceController<UpdateDownloadService> controller = startDownload(service);
        boolean started = false;
        boolean progress = false;
        // Runs main-looper messages one at a time, bounded at 10000, reading the notification
        // after each so that short-lived states are seen. First comes the ongoing one with the
        // downloading ticker, then an ongoing one without a ticker, which is counted only after
        // the first.
        for (int i = 0; i < 10000 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Notification n = downloadNotification();
            if (n != null && (n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                started |= app.getString(R.string.upgrade_downloading).equals(String.valueOf(n.tickerText));
                progress |= started && n.tickerText == null;
                // The downloading preference stays set for as long as an ongoing notification
                // shows.
                assertTrue(PreferenceSetting.checkDownloading(app));
            }
        }
        controller.destroy();
        assertTrue(started && progress);
        // Afterwards the notification is removed, the flag is cleared, the file equals the served
        // bytes and the installer is opened on it.
        assertNull(downloadNotification());
        assertFalse(PreferenceSetting.checkDownloading(app));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The package-archive MIME type lets the system installer handle the file.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void mismatchedOrFailedDownloadEndsWithTheFailedNotificationAndNoFile() throws Exception {
        Intent service = download(current + 1);
        File apk = new File(Config.getUpdateDownloadPath(app));
        // Three cases: the right package with OTHER_KEY, another package with KEY, and no APK
        // served at all, so the request gets a 404.
        String[][] cases = {{app.getPackageName(), "other key"}, {"com.example.other", "same key"}, {null, null}};
        for (String[] c : cases) {
            if (c[0] == null) {
                updates.serve(UpdateServer.APK_PATH, null);
            } else {
                archiveHolds(c[0], "same key".equals(c[1]) ? KEY : OTHER_KEY);
            }
            ServiceController<UpdateDownloadService> controller = startDownload(service);
            // The first two cases download in full, so only the archive check can reject them.
            AppStart.idle(100);
            controller.destroy();
            Notification n = downloadNotification();
            // Each failure leaves a finished, not ongoing, notification with the download-done
            // icon and removes the file.
            assertEquals(android.R.drawable.stat_sys_download_done, n.icon);
            assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
            assertFalse(apk.exists());
            assertFalse(PreferenceSetting.checkDownloading(app));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void downloadedNewerApkIsOfferedForInstallInAboutAndSkipsTheStartCheck() throws Exception {
        File apk = new File(Config.getUpdateDownloadPath(app));
        // Puts a matching, newer archive where a finished download would be, before the launch.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        archiveHolds(app.getPackageName(), KEY);
        PreferenceSetting.setPowerClipped(app, true);
        AppStart.serveServices();
        updates.serveVersion(current + 1, "2.0", "Newer");

        Activity main = AppStart.launch();
        AppStart.idle(1000);
        // With the downloaded file in place, the launch makes no version request, even though the
        // power-clipped preference is set and a newer version is served.
        assertEquals(0, updates.hits(UpdateServer.VERSION_PATH));
        main.findViewById(R.id.settings_about).performClick();
        Activity about = AppStart.follow(main);
        Button button = (Button) about.findViewById(R.id.check_update);
        // About's button turns into the install action and opens the installer on that file
        // directly.
        assertEquals(app.getString(R.string.settings_about_installupdate), button.getText().toString());
        button.performClick();
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
    }

    @Test
    public void downloadCutOffByTheAppDyingIsReportedFailedAtTheNextServiceStart() {
        // A downloading flag left set, as after the app died mid-download.
        PreferenceSetting.setDownloading(app, true);
        AppStart.serveServices();
        AppStart.launch();
        // Launching alone is enough: the service start reports the download as failed and clears
        // the flag.
        Notification n = downloadNotification();
        assertNotNull(n);
        assertEquals(android.R.drawable.stat_sys_download_done, n.icon);
        assertFalse(PreferenceSetting.checkDownloading(app));
    }

    @Test
    public void parseXmlMapsEachElementToItsTrimmedText() throws Exception {
        // versionCode has spaces around 7 and desc has non-ASCII text, to show trimming and UTF-8
        // decoding.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n  <versionCode> 7 </versionCode>\n"
                + "  <url>http://updates.example/a.apk</url>\n  <desc>Neue Übertragung</desc>\n</update>";
        HashMap<String, String> map = new ParseXmlService().parseXml(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("7", map.get("versionCode"));
        assertEquals("http://updates.example/a.apk", map.get("url"));
        assertEquals("Neue Übertragung", map.get("desc"));
    }

    /** Clicks About's check button and returns the string id of the toast that ends the check. */
    private int checkFrom(Activity about) {
        about.findViewById(R.id.check_update).performClick();
        AppStart.idle(100);
        // A check that ends in a toast must not open the dialog.
        assertNull(shadowOf(about).getNextStartedActivity());
        String text = ShadowToast.getTextOfLatestToast();
        // Maps the latest toast back to its string id; 0 means no toast or some other text, which
        // then fails the caller's assertEquals.
        for (int id : new int[] {R.string.no_new_version, R.string.network_error, R.string.checking_new_version}) {
            if (app.getString(id).equals(text)) {
                return id;
            }
        }
        return 0;
    }

    /** Reaches the update dialog through the start check, clicks its yes button and returns the service intent. */
    private Intent download(int versionCode) {
        // The power-clipped preference enables the launch check, which opens the dialog for a
        // newer version.
        PreferenceSetting.setPowerClipped(app, true);
        AppStart.serveServices();
        updates.serveVersion(versionCode, "2.0", "Newer");
        // The APK is served too, so the download started by the yes button can finish.
        updates.serve(UpdateServer.APK_PATH, APK);
        Activity main = AppStart.launch();
        AppStart.idle(1000);
        Activity dialog = AppStart.follow(main);
        clearStartedServices();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(dialog.isFinishing());
        // The yes button starts UpdateDownloadService with this intent; the test runs it itself
        // through startDownload.
        Intent service = shadowOf(dialog).getNextStartedService();
        assertEquals(UpdateDownloadService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    /** Drops the service starts recorded so far (the app's own WifiDirectService). */
    private void clearStartedServices() {
        // Each call pops one recorded start, so the body is empty, and 100 bounds the loop.
        for (int i = 0; i < 100 && shadowOf(app).getNextStartedService() != null; i++) {
        }
    }

    /** What the package manager reads from the downloaded archive. */
    private void archiveHolds(String packageName, Signature key) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        // One above the installed version, as a newer build would be.
        archive.versionCode = current + 1;
        archive.signatures = new Signature[] {key};
        // Registered under the download path, so reading that file yields this package info.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(Config.getUpdateDownloadPath(app), archive);
    }

    /** Starts the download service as the system would and waits until its worker has handled the intent. */
    private static ServiceController<UpdateDownloadService> startDownload(Intent service) throws Exception {
        ServiceController<UpdateDownloadService> controller =
                Robolectric.buildService(UpdateDownloadService.class, service).create();
        // as the system starts it, without the controller's main-looper idle, so the test sees each message
        controller.get().onStartCommand(service, 0, 1);
        // IntentService keeps its worker thread's looper in this field. Idling that looper blocks
        // until the queued intent has been handled, while the main-looper messages it left stay
        // queued for the caller to run.
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        shadowOf((Looper) worker.get(controller.get())).idle();
        return controller;
    }

    private Notification downloadNotification() {
        // The notification the tests read under id 10000; null once it is cancelled, or when none
        // was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10000);
    }
}
