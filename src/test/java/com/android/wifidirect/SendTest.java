/*
 * Drives the app as the sending side against a scripted peer. Setup starts the peer, waits until
 * it listens, then starts the app's services and main screen, joins wifi and waits for the peer's
 * row. Files reach the app through a chooser result, the installed-app picker or a share intent,
 * and the test then taps the peer. The peer's answer and gate fields decide whether it holds,
 * rejects or pauses. Its incoming, incomingId and receiveEnds fields record what arrived, and the
 * checks compare these with the app's history rows, notifications and bytes.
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
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.wifidirect.HistoryProvider.HistoryData;
import com.android.wifidirect.TransferRig.Peer;
import com.android.wifidirect.service.WifiDirectService;
import com.android.wifidirect.ui.LayoutSwitcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Sending to a connected peer: the peer binds 8987 first and answers as the test says. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Gives each test its own folder for what the peer receives.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TransferRig rig;
    /**
     * The activity instance that rig.main controls. The share-while-closed test replaces both.
     */
    private WifiDirectActivity main;

    @Before
    public void joinPeer() throws IOException {
        rig = new TransferRig(tmp.newFolder("peer"));
        rig.peer.start();
        // The app's services start only after the peer listens, which is the reverse of the
        // receive tests.
        TransferRig.waitFor("the peer's transfer server", TransferRig::listening);
        AppStart.serveServices();
        main = rig.startApp();
        rig.joinWifi();
        rig.waitForPeerRow();
    }

    @After
    public void stop() {
        rig.stop();
    }

    private static File file(String name, int size) throws IOException {
        return TransferRig.file(Environment.getExternalStorageDirectory(), "DCIM/" + name, size);
    }

    /** Taps the peer: the file chooser opens and the screen goes behind it. */
    private IntentForResult tapPeerForChooser() {
        rig.tapPeer();
        // Tapping the peer must start, for a result, a chooser that wraps GET_CONTENT for any
        // type.
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        // Pausing and stopping main mimics the chooser covering it; receiveResult later delivers
        // the pick.
        rig.main.pause().stop();
        return chooser;
    }

    @Test
    public void aChosenFileIsSentToThePeerWithProgressEndAndHistory() throws IOException {
        File photo = file("photo.jpg", 5000);
        // HOLD keeps the peer from answering until the test accepts, so the "Sending" notification
        // can be checked while the request is open.
        rig.peer.answer = Peer.HOLD;
        IntentForResult chooser = tapPeerForChooser();
        // The chosen file comes back as the data uri of the result intent.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        rig.leaveApp();

        TransferRig.waitFor("the peer to be asked", () -> rig.peer.incoming != null);
        assertEquals("photo.jpg", rig.peer.incoming.fileName.get(0));
        assertEquals("image/jpeg", rig.peer.incoming.fileType.get(0));
        // The size is sent as a Long of exactly the file's 5000 bytes.
        assertEquals(Long.valueOf(5000), rig.peer.incoming.fileSize.get(0));
        long id = rig.peer.incomingId;
        Notification sending = TransferRig.notification(id);
        assertEquals("Sending: photo.jpg", TransferRig.shown(sending, R.id.title));
        // The progress bar is reported as shown while sending and as null once the send is done.
        assertEquals("shown", TransferRig.shown(sending, android.R.id.progress));

        // The peer accepts by id, which lets the body flow.
        rig.peer.transfer.acceptReceive(id);
        TransferRig.waitFor("the peer to receive", () -> rig.peer.receiveEnds.containsKey(id));
        // The peer's receive ends with 7, while the app records status 0 for the same successful
        // send.
        assertEquals(Integer.valueOf(7), rig.peer.receiveEnds.get(id));
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(rig.peer.dir, "photo.jpg").toPath()));
        HistoryData row = rig.doneRow(id);
        assertTrue(row.success);
        assertEquals(0, row.status);
        assertEquals(TransferRig.PEER_NAME, row.userName);
        assertEquals(TransferRig.PEER_MAC, row.userAddress);
        Notification sent = TransferRig.notification(id);
        assertEquals("Sent", TransferRig.shown(sent, R.id.title));
        assertEquals("photo.jpg", TransferRig.shown(sent, R.id.text));
        assertNull(TransferRig.shown(sent, android.R.id.progress));
    }

    @Test
    public void installedAppsChosenInThePickerAreSentUnderTheirNames() throws IOException {
        File apk = file("base.apk", 3000);
        PackageManager pm = rig.app.getPackageManager();
        // Both packages point at the same apk. The one flagged FLAG_SYSTEM must be left out of the
        // picker.
        shadowOf(pm).installPackage(app("org.example.notes", "Notes", apk.getPath(), 0));
        shadowOf(pm).installPackage(app("org.example.system", "System part", apk.getPath(), ApplicationInfo.FLAG_SYSTEM));
        IntentForResult chooser = tapPeerForChooser();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        boolean offered = false;
        // AppSelectActivity has to be among the handlers of the GET_CONTENT intent, or the chooser
        // could not offer it.
        for (ResolveInfo r : pm.queryIntentActivities(pick, 0)) {
            offered |= AppSelectActivity.class.getName().equals(r.activityInfo.name);
        }
        assertTrue(offered);

        ActivityController<AppSelectActivity> picker = Robolectric.buildActivity(AppSelectActivity.class, pick).setup();
        AppSelectActivity select = picker.get();
        ListView list = select.findViewById(R.id.list_view);
        // The picker fills its list on a background thread, so the test polls until the "Notes"
        // row exists.
        TransferRig.waitFor("the app list", () -> rowOf(list, "Notes") >= 0);
        assertEquals(-1, rowOf(list, "System part"));
        // Once loaded, the progress bar is hidden, and OK stays disabled until a row is chosen.
        assertEquals(View.GONE, select.findViewById(R.id.progress_bar).getVisibility());
        assertFalse(select.findViewById(R.id.btn_ok).isEnabled());
        int row = rowOf(list, "Notes");
        View item = list.getAdapter().getView(row, null, list);
        // 3000 bytes / 1024 = 2.9296875, shown as 2.93K.
        assertEquals("2.93K", ((TextView) item.findViewById(R.id.file_size)).getText().toString());
        assertNotNull(((ImageView) item.findViewById(R.id.file_icon)).getDrawable());
        // Clicking the row selects it; OK then finishes the picker with RESULT_OK.
        list.performItemClick(item, row, 0);
        select.findViewById(R.id.btn_ok).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        picker.pause().stop().destroy();

        // The picker's result intent goes back to main as if the chooser had returned it.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        rig.leaveApp();
        TransferRig.waitFor("the peer to receive", () -> !rig.peer.receiveEnds.isEmpty());
        // The apk is sent under the app's label plus ".apk", not under its file name base.apk.
        assertEquals("Notes.apk", rig.peer.incoming.fileName.get(0));
        assertEquals("application/vnd.android.package-archive", rig.peer.incoming.fileType.get(0));
        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                Files.readAllBytes(new File(rig.peer.dir, "Notes.apk").toPath()));
    }

    /**
     * Builds a package whose label and source path are set directly; flags decide whether it
     * counts as a system app.
     */
    private static PackageInfo app(String name, String label, String path, int flags) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.sourceDir = path;
        p.applicationInfo.flags = flags;
        return p;
    }

    /**
     * Builds each row view fresh from the adapter, so no layout pass is needed. It matches the
     * file_name text and returns the first matching index, or -1.
     */
    private static int rowOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) v.findViewById(R.id.file_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void filesSharedFromAnotherAppGoToTheTappedPeer() throws IOException {
        File a = file("a.txt", 1200);
        File b = file("b.mp3", 2400);
        // a picture that its provider no longer has: no row for it
        ShadowContentResolver.registerProviderInternal("gone.media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return "image/png"; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                return new MatrixCursor(columns);
            }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        // The share carries three uris, and the middle one points at the empty provider.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(a),
                        Uri.parse("content://gone.media/images/7"), Uri.fromFile(b))));
        // The main screen must be the first handler offered for a multi-file share.
        assertEquals(WifiDirectActivity.class.getName(),
                rig.app.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);
        LayoutSwitcher pages = main.findViewById(R.id.layout_switcher);
        // Moving to page 1 first shows that a new share brings page 0 back.
        pages.setCurrentPage(1);
        rig.main.newIntent(share);
        assertEquals(0, pages.getCurrentPage());

        rig.tapPeer();
        // With a share pending, tapping the peer sends at once and moves the task back instead of
        // opening a chooser.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertNull(shadowOf(main).getNextStartedActivity());
        rig.leaveApp();
        TransferRig.waitFor("the peer to receive", () -> !rig.peer.receiveEnds.isEmpty());
        // Only the two resolvable files arrive, in the order they were shared; the unresolvable
        // uri is dropped.
        assertEquals(Arrays.asList("a.txt", "b.mp3"), rig.peer.incoming.fileName);
        assertEquals(Arrays.asList("text/plain", "audio/mpeg"), rig.peer.incoming.fileType);
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(rig.peer.dir, "b.mp3").toPath()));
    }

    @Test
    public void aFileSharedWhileTheAppIsClosedOpensItAndGoesToTheTappedPeer() throws IOException {
        File pic = file("shared.png", 700);
        rig.leaveApp();
        // The share uses a single file, with its type taken from the intent.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic));
        // Launching with the share as the start intent makes a fresh screen that must first find
        // the peer again.
        rig.main = Robolectric.buildActivity(WifiDirectActivity.class, share).setup();
        main = rig.main.get();
        rig.waitForPeerRow();
        rig.tapPeer();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        rig.main.pause().stop();
        // A screen started by a share must finish once it stops.
        assertTrue("a share screen ends when it goes away", main.isFinishing());
        rig.leaveApp();
        TransferRig.waitFor("the peer to receive", () -> !rig.peer.receiveEnds.isEmpty());
        assertEquals(Arrays.asList("shared.png"), rig.peer.incoming.fileName);
        assertEquals("image/png", rig.peer.incoming.fileType.get(0));
    }

    @Test
    public void aSendThePeerRefusesEndsAsDenied() throws IOException {
        File doc = file("doc.pdf", 100);
        // REJECT makes the peer refuse the request outright.
        rig.peer.answer = Peer.REJECT;
        IntentForResult chooser = tapPeerForChooser();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        rig.leaveApp();
        TransferRig.waitFor("the peer to be asked", () -> rig.peer.incoming != null);
        long id = rig.peer.incomingId;
        HistoryData row = rig.doneRow(id);
        assertFalse(row.success);
        // The refusal is recorded as failed with status 2, and no file appears on the peer.
        assertEquals(2, row.status);
        assertEquals("Sending failed", TransferRig.shown(TransferRig.notification(id), R.id.title));
        assertFalse(new File(rig.peer.dir, "doc.pdf").exists());
    }

    @Test
    public void aFileChosenAfterThePeerLeftIsNotSent() throws IOException {
        File doc = file("doc.pdf", 100);
        IntentForResult chooser = tapPeerForChooser();
        // Stopping the peer's discovery makes the service drop the peer's address; the test polls
        // until the lookup returns null.
        rig.peer.discover.stop();
        WifiDirectService service = AppStart.wifiService;
        TransferRig.waitFor("the peer to leave", () -> service.getDeviceIpForMac(TransferRig.PEER_MAC) == null);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // The failure is reported at once as a toast. 500 ms later the peer still has had no
        // request.
        assertEquals("Sending failed", ShadowToast.getTextOfLatestToast());
        AppStart.idle(500);
        assertNull(rig.peer.incoming);
    }

    @Test
    public void stoppingASendEndsItOnBothSides() throws IOException {
        File video = file("clip.mp4", 16 * 1024 * 1024);
        // The gate pauses the peer mid-body, and with 16 MiB to send the transfer is still running
        // when the stop arrives.
        rig.peer.gate = new CountDownLatch(1);
        IntentForResult chooser = tapPeerForChooser();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        rig.leaveApp();
        TransferRig.waitFor("the body to flow", () -> rig.peer.held);
        long id = rig.peer.incomingId;

        AppStart.wifiService.stopSendingFile(id);
        // A send stopped from the service is recorded with status 4 and a failure notification.
        assertEquals(4, rig.doneRow(id).status);
        assertEquals("Sending failed", TransferRig.shown(TransferRig.notification(id), R.id.title));
        // Released, the peer finds the stream cut and ends its receive with 10.
        rig.peer.gate.countDown();
        TransferRig.waitFor("the peer's receive to end", () -> rig.peer.receiveEnds.containsKey(id));
        assertEquals(Integer.valueOf(10), rig.peer.receiveEnds.get(id));
    }
}
