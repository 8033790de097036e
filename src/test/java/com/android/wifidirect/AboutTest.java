/*
 * Opens About from the main screen's settings row and checks the version label, the update check
 * without a network, and that an archive in the update download path is offered for install only
 * when its versionCode is above the installed one. setUp stores the current version as the guide
 * version so the launch goes past the guide, and tearDown deletes the archive so none is left for
 * the next test.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The About screen from its settings row: the version, the update check, and the install of an
 * update that is already downloaded. Downloaded updates are tiny archives that hold only a
 * manifest, packaged by aapt (which the build uses too); Robolectric's PackageManager reads their
 * package name and versionCode with getPackageArchiveInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private Application app;
    private File apk;

    @Before
    public void setUp() {
        app = AppStart.app();
        PreferenceSetting.setGuideVersion(app, AppContext.getVersionCode(app));
        apk = new File(Config.getUpdateDownloadPath(app));
    }

    @After
    public void tearDown() {
        apk.delete();
    }

    private void downloaded(String packageName, int versionCode) throws Exception {
        // The manifest goes into a fresh temporary directory; aapt packs it against the framework
        // resources into the update download path, and a nonzero exit fails the test at once.
        File dir = Files.createTempDirectory("update").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        try (FileWriter w = new FileWriter(manifest)) {
            w.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + packageName + "\" android:versionCode=\"" + versionCode + "\"><application/></manifest>");
        }
        // Makes sure the download folder exists before aapt writes the archive into it.
        apk.getParentFile().mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
    }

    private static Activity openAbout(Activity main) {
        main.findViewById(R.id.settings_about).performClick();
        // follow builds the activity the click started, so each call gives a fresh About that
        // reads the archive state anew.
        return AppStart.follow(main);
    }

    private static String button(Activity about) {
        return ((TextView) about.findViewById(R.id.check_update)).getText().toString();
    }

    @Test
    public void aboutShowsTheVersionAndRunsTheCheckOrInstallsTheDownloadedUpdate() throws Exception {
        // A null active network is the no-network case the check must report.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity main = AppStart.launch();
        Activity about = openAbout(main);
        assertEquals("v" + AppContext.getVersionName(app),
                ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        assertEquals(app.getString(R.string.settings_about_checkupdate), button(about));
        about.findViewById(R.id.check_update).performClick();
        assertEquals(app.getString(R.string.checking_new_version), ShadowToast.getTextOfLatestToast());
        // Without a network the check ends at once on its worker thread; wait for its answer.
        String error = app.getString(R.string.network_error);
        // At most 100 rounds of 50 ms real sleep plus 10 ms of main-looper time, about 5 s, before
        // the final assert gives up.
        for (int i = 0; i < 100 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            AppStart.idle(10);
        }
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // The app's own package name with one above the installed versionCode makes the archive a
        // newer build of this app.
        downloaded(app.getPackageName(), AppContext.getVersionCode(app) + 1);
        about = openAbout(main);
        assertEquals(app.getString(R.string.settings_about_installupdate), button(about));
        about.findViewById(R.id.check_update).performClick();
        // The click starts the install from the About activity itself, so its shadow holds the
        // intent.
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void anArchiveOfTheSameVersionDoesNotOfferTheInstall() throws Exception {
        // Robolectric caches an archive by its path, so each test reads one archive only.
        downloaded(app.getPackageName(), AppContext.getVersionCode(app));
        // Built directly rather than through the settings row; only the button label is checked
        // here.
        Activity about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(app.getString(R.string.settings_about_checkupdate), button(about));
    }
}
