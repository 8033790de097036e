/*
 * Runs the history page inside WifiDirectActivity against a real WifiDirectService whose
 * NotificationCenter writes the rows, and checks what the list shows, how it scrolls and answers a
 * notification intent, what taps and long presses do, and how clearing works. start must run first
 * in each test: it serves the service, places one peer in its connected list so rows can name it,
 * and launches through the welcome screen. send and receive write rows through the center,
 * waitRows waits for the list to catch up, and row, tap and longPress act only on rows currently
 * laid out.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.wifidirect.notification.NotificationCenter;
import com.android.wifidirect.notification.NotificationTransfer;
import com.android.wifidirect.connectivity.ConnectionInfo;
import com.android.wifidirect.connectivity.Device;
import com.android.wifidirect.service.FileTransferService;
import com.android.wifidirect.service.WifiDirectService;
import com.android.wifidirect.ui.LayoutSwitcher;
import com.java.wifiquicktrans.DeviceDescription;
import com.java.wifiquicktrans.FileDescription;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The history page as WifiDirectActivity joins it. Rows come the way the app's service makes them:
 * through the NotificationCenter calls that the transfer engine makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class HistoryTest {
    /**
     * The transfers name the peer by this address only, yet the rows show "Peer phone", the name
     * of the entry start adds to the service's connected list.
     */
    private static final String PEER_IP = "127.0.0.2";
    private static final String PEER_MAC = "02:00:00:00:00:22";

    private final Application app = AppStart.app();
    private ServiceController<WifiDirectService> serviceController;
    private ServiceController<FileTransferService> fileService;
    private TransferRig.Peer peerPhone;
    private WifiDirectService service;
    private ActivityController<WifiDirectActivity> mainController;
    private WifiDirectActivity main;
    private ListView list;
    /**
     * Ids count up from 1000 per transfer, clear of the 500 to 509 rows the older-days test
     * inserts directly.
     */
    private long nextId = 1000;

    /** The app's start with the guide already seen, its service served as the system would. */
    private void start() throws Exception {
        PreferenceSetting.setGuideVersion(app, AppContext.getVersionCode(app));
        serviceController = Robolectric.buildService(WifiDirectService.class).create();
        service = serviceController.get();
        // Binding by ComponentName hands the activity this same service instance, the one whose
        // center the tests drive.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiDirectService.class),
                service.onBind(new Intent(app, WifiDirectService.class)));
        // Discovery (the peers issue) stands here: the peer is in the service's connected list.
        DeviceDescription peer = new DeviceDescription();
        peer.name = "Peer phone";
        peer.ipAddress = PEER_IP;
        peer.macAddress = PEER_MAC;
        peer.photo = 2;
        // Reflection reaches the private connected list; the cast to ArrayList<DeviceDescription>
        // is unchecked.
        Field f = WifiDirectService.class.getDeclaredField("mConnectionDevices");
        f.setAccessible(true);
        ((ArrayList<DeviceDescription>) f.get(service)).add(peer);

        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // 2000 ms lets the welcome screen's delay pass so it starts the next activity, which must
        // be the main one since the guide version is current.
        AppStart.idle(2000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WifiDirectActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept so the notification test can deliver a new intent to the same
        // activity.
        mainController = Robolectric.buildActivity(WifiDirectActivity.class, next).setup();
        main = mainController.get();
        AppStart.idle(500);
        list = (ListView) main.findViewById(R.id.history_list_view);
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) { // the page's work thread ends with it
            Field f = WifiDirectActivity.class.getDeclaredField("mHistory");
            f.setAccessible(true);
            ((History) f.get(main)).onActivityDestroy();
        }
        if (serviceController != null) {
            serviceController.destroy();
        }
        if (fileService != null) {
            fileService.destroy();
        }
        if (peerPhone != null) {
            peerPhone.stop();
        }
    }

    private NotificationCenter center() {
        return service.getNotificationManager();
    }

    private FileDescription files(File... fs) {
        FileDescription d = new FileDescription();
        for (File f : fs) {
            d.fileName.add(f.getName());
            d.filePath.add(f.getAbsolutePath());
            // Files the test never writes get 1536 bytes so a size still exists; real files give
            // their length, such as the 2048-byte photo the first test reads back as 2.00K.
            d.fileSize.add(f.exists() ? f.length() : 1536L);
            String n = f.getName();
            d.fileType.add(n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".zip") ? "application/zip" : "text/plain");
        }
        d.fileCount = fs.length;
        return d;
    }

    /** A send as the engine reports it; status < 0 leaves it running. */
    private long send(int status, File... fs) throws Exception {
        long id = nextId++;
        center().onStartSending(id, files(fs), PEER_IP);
        // Any status of 0 or more ends the send at once with that status.
        if (status >= 0) {
            center().onEndSending(id, status);
        }
        Thread.sleep(3); // rows are ordered by their insert time (ms)
        return id;
    }

    private long receive(int status, File... fs) throws Exception {
        long id = nextId++;
        // As send, but through the receiving callbacks, so the row is an incoming transfer.
        center().onStartReceiving(id, files(fs), PEER_IP);
        if (status >= 0) {
            center().onEndReceiving(id, status);
        }
        Thread.sleep(3);
        return id;
    }

    private File file(String name, int size) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is size zero bytes; only the length matters to the tests.
            out.write(new byte[size]);
        }
        return f;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Each round lets 50 ms of main-looper time pass and sleeps 20 ms so worker threads can
        // post their results; after 100 rounds, 5 s of looper time, the assert fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppStart.idle(50);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void waitRows(int count) throws Exception {
        waitFor(() -> list.getAdapter().getCount() == count);
        // Once the adapter count matches, 300 ms more lets the list lay out and bind its child
        // rows.
        AppStart.idle(300);
    }

    /** The shown row whose file name reads so, or null. */
    private View row(String fileName) {
        // Only laid-out children are searched, so a row scrolled out of view gives null, which the
        // notification test relies on.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (fileName.equals(text(v, R.id.history_file_name))) {
                return v;
            }
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(String fileName) {
        View v = row(fileName);
        // The position comes from the view, so the click reaches the adapter item bound to that
        // row.
        list.performItemClick(v, list.getPositionForView(v), 0);
        AppStart.idle(100);
    }

    private AlertDialog longPress(String fileName) {
        View v = row(fileName);
        // Calling the listener directly exposes its return value: true means the row took the long
        // press and opened a dialog.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, v, list.getPositionForView(v), 0));
        AppStart.idle(100);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String itemsOf(AlertDialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence c : shadowOf(dialog).getItems()) {
            // Each item is followed by '|', so a single item "x" gives "x|" and a dialog without
            // items gives "".
            sb.append(c).append('|');
        }
        return sb.toString();
    }

    private String status(int code) {
        // The status code indexes file_transfer_status, the strings the rows show.
        return app.getResources().getStringArray(R.array.file_transfer_status)[code];
    }

    @Test
    public void listShowsEachTransferAsItsBubbleAndFollowsTheProvider() throws Exception {
        start();
        // With no rows the empty-page text shows and the clear button stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_no_history).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_clear).getVisibility());

        send(NotificationCenter.SEND_STATUS_SUCCESS, file("photo.jpg", 2048));
        // notes.txt is never written, so its size comes from the 1536 default.
        receive(NotificationCenter.RECE_STATUS_CONNECTION_EXCEPTION, new File(app.getCacheDir(), "notes.txt"));
        long running = send(-1, new File(app.getCacheDir(), "pack.zip"));
        waitRows(3);
        // Progress is a fraction: 0.5 becomes 500 on the bar and 50% in the status text.
        center().onSendProgressChanged(running, 0, 0.5f);
        AppStart.idle(100);

        View sent = row("photo.jpg");
        assertTrue(shown(sent, R.id.history_my_content));
        assertEquals("Peer phone", text(sent, R.id.history_to_name));
        // 2048 bytes divided by 1024 reads as 2.00K.
        assertEquals("2.00K", text(sent, R.id.history_file_size));
        // A successful send shows no status line.
        assertFalse(shown(sent, R.id.history_status_container));
        // the picture's own thumbnail replaces the picture placeholder
        waitFor(() -> shadowOf(((ImageView) row("photo.jpg").findViewById(R.id.history_file_icon)).getDrawable())
                .getCreatedFromResId() != R.drawable.ic_picture);

        View failed = row("notes.txt");
        assertTrue(shown(failed, R.id.history_from_content));
        assertEquals("Peer phone", text(failed, R.id.history_from_name));
        assertEquals(status(NotificationCenter.RECE_STATUS_CONNECTION_EXCEPTION), text(failed, R.id.history_status));
        assertTrue(shown(failed, R.id.status_from));

        View run = row("pack.zip");
        ProgressBar bar = (ProgressBar) run.findViewById(R.id.progress_bar_send);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(500, bar.getProgress());
        assertEquals("50%", text(run, R.id.history_status));
        assertEquals(R.drawable.ic_zip, shadowOf(((ImageView) run.findViewById(R.id.history_file_icon)).getDrawable())
                .getCreatedFromResId());

        // only the day's first row carries the day
        View top = list.getChildAt(0);
        assertTrue(shown(top, R.id.date_time));
        assertEquals(app.getString(R.string.history_today), text(top, R.id.date_time_text));
        assertFalse(shown(list.getChildAt(1), R.id.date_time));
        // Any row hides the empty-page text, and a finished row shows the clear button.
        assertEquals(View.GONE, main.findViewById(R.id.text_no_history).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_clear).getVisibility());
    }

    @Test
    public void olderDaysGetTheirHeaderAndTheFloatingDateFollowsTheScroll() throws Exception {
        // ten sends kept from an earlier day
        for (int i = 0; i < 10; i++) {
            // Written straight into the provider before start, so the page finds them on its first
            // load.
            HistoryProvider.HistoryData d = HistoryProvider.HistoryData.obtain();
            d.id = 500 + i;
            d.done = true;
            d.success = true;
            d.fileCount = 1;
            d.fileName.add("old" + i + ".txt");
            d.fileSize.add("1.00K");
            d.fileType.add("text/plain");
            d.fileUri.add("/nowhere/old" + i + ".txt");
            HistoryProvider.insert(app, d);
        }
        ContentValues old = new ContentValues();
        old.put(HistoryProvider.HistoryData.DATE_TIME, 1367400001000L);
        // The condition _ID < 600 covers all ten rows, 500 to 509, and moves their insert time
        // back to one fixed earlier instant.
        app.getContentResolver().update(HistoryProvider.CONTENT_URI_HISTORY, old,
                HistoryProvider.HistoryData._ID + "<?", new String[] {"600"});
        // oldDay is that instant formatted as the header shows it, in the JVM's default time zone.
        String oldDay = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(1367400001000L));
        start();
        for (int i = 0; i < 10; i++) {
            send(NotificationCenter.SEND_STATUS_SUCCESS, new File(app.getCacheDir(), "f" + i + ".txt"));
        }
        waitRows(20);
        // Rows run newest first, so today's ten sends take positions 0 to 9 and the old rows start
        // at 10; selecting 10 puts the first old row on top.
        list.setSelection(10);
        AppStart.idle(100);
        assertTrue(text(list.getChildAt(0), R.id.history_file_name).startsWith("old"));
        assertEquals(oldDay, text(list.getChildAt(0), R.id.date_time_text));
        assertTrue(shown(list.getChildAt(0), R.id.date_time));
        assertFalse(shown(list.getChildAt(1), R.id.date_time));
        list.setSelection(0);
        AppStart.idle(100);

        // the floating header sits over the list (the rows have their own date_time)
        ViewGroup over = (ViewGroup) list.getParent();
        // The floating header is the last child of the list's parent.
        View dateTime = over.getChildAt(over.getChildCount() - 1);
        assertEquals(R.id.date_time, dateTime.getId());
        long t = SystemClock.uptimeMillis();
        // A drag from y 400 upward in 40 px steps to -1180, 40 moves in all, with event times
        // growing from t+305 to t+695 as y falls, so the list scrolls on toward its older rows.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 380; y >= -1200; y -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y / 4, MotionEvent.ACTION_MOVE, 100, y, 0));
            AppStart.idle(10);
        }
        // Past position 10 the top rows are old ones, so the floating header must show and read
        // their day.
        waitFor(() -> list.getFirstVisiblePosition() > 10 && dateTime.getVisibility() == View.VISIBLE);
        assertEquals(oldDay, text(dateTime, R.id.date_time_text));

        // a tap on it goes to the top
        dateTime.performClick();
        AppStart.idle(500);
        assertEquals(0, list.getFirstVisiblePosition());
        // Finishing the gesture lets the header hide; 1500 ms gives it time.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, 0, 0));
        AppStart.idle(1500);
        assertNotEquals(View.VISIBLE, dateTime.getVisibility());
    }

    @Test
    public void aNotificationIntentBringsTheHistoryPageWithItsRowInView() throws Exception {
        start();
        ((LayoutSwitcher) main.findViewById(R.id.layout_switcher)).setCurrentPage(0);
        long oldest = send(NotificationCenter.SEND_STATUS_SUCCESS, new File(app.getCacheDir(), "first.txt"));
        for (int i = 0; i < 19; i++) {
            send(NotificationCenter.SEND_STATUS_SUCCESS, new File(app.getCacheDir(), "n" + i + ".txt"));
        }
        waitRows(20);
        ((LayoutSwitcher) main.findViewById(R.id.layout_switcher)).setCurrentPage(0);
        AppStart.idle(100);
        // first.txt is the oldest of 20 rows and sits at the bottom, outside the laid-out rows.
        assertNull(row("first.txt"));

        // the intent a transfer notification carries (NotificationTransfer)
        Intent intent = new Intent(app, WifiDirectActivity.class);
        intent.putExtra(WifiDirectActivity.FROM_NOTIFICATION, true);
        intent.putExtra(WifiDirectActivity.FOCUS_ID, oldest);
        // newIntent reaches the running activity rather than building a new one.
        mainController.newIntent(intent);
        AppStart.idle(500);

        assertEquals(1, ((LayoutSwitcher) main.findViewById(R.id.layout_switcher)).getCurrentPage());
        assertTrue(row("first.txt") != null);
    }

    @Test
    public void aRunningTransferRestoredFromItsExtrasIsPostedAgainWithItsFile() throws Exception {
        start();
        Bundle extras = new Bundle();
        // The bundle holds a receive's action, peer name, file count and file name under the keys
        // passed with registerActionListener.
        extras.putInt("action", NotificationTransfer.ACTION_RECEIVE);
        extras.putString("device_name", "Peer phone");
        extras.putInt("file_count", 1);
        extras.putStringArrayList("file_name", new ArrayList<String>(java.util.Arrays.asList("kept.txt")));
        center().registerActionListener(4242, new NotificationTransfer.ActionListener() {
            @Override public void onEnd(boolean success) { }
            @Override public void onStart(int action) { }
            @Override public void onProgressChanged(int current, float progress) { }
        }, extras);
        // Unregistering with true posts the transfer's notification again; its title joins the
        // receiving text and the one file name.
        center().unRegisterActionListener(4242, true);
        assertEquals(app.getString(R.string.wifi_p2p_notification_receiving_file) + "kept.txt",
                TransferRig.shown(TransferRig.notification(4242), R.id.title));
    }

    @Test
    public void aFinishedFileOpensAndARunningOneStops() throws Exception {
        start();
        File photo = file("view.jpg", 100);
        File a = file("a.txt", 10);
        File b = file("b.txt", 20);
        send(NotificationCenter.SEND_STATUS_SUCCESS, photo);
        receive(NotificationCenter.RECE_STATUS_SUCCESS, a, b);
        long running = send(-1, new File(app.getCacheDir(), "big.zip"));
        waitRows(3);

        tap("view.jpg");
        // The view is started through the application, so the app's shadow records it.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());
        assertEquals("image/jpeg", view.getType());
        // with nothing that can show it
        shadowOf(app).checkActivities(true);
        tap("view.jpg");
        assertEquals(app.getString(R.string.history_file_cant_open), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        // several files: a list of them, one opens
        tap("a.txt");
        // Two files bring a chooser listing both; item 1 is b.txt, the second file received.
        AlertDialog files = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, files.getListView().getAdapter().getCount());
        shadowOf(files).clickOnItem(1);
        view = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(b), view.getData());

        // a running transfer: asked, then stopped
        tap("big.zip");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.history_cancel_msg_send), shadowOf(ask).getMessage().toString());
        // Confirming ends the transfer from this side; 300 ms lets the row redraw.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(300);
        assertEquals(status(NotificationCenter.SEND_STATUS_THIS_STOPPED), text(row("big.zip"), R.id.history_status));
        assertEquals(NotificationCenter.SEND_STATUS_THIS_STOPPED, HistoryProvider.getSingleItem(app, running).status);
    }

    @Test
    public void theRowMenuOffersWhatEachRowAllows() throws Exception {
        start();
        File got = file("got.txt", 30);
        long received = receive(NotificationCenter.RECE_STATUS_SUCCESS, got);
        long sent = send(NotificationCenter.SEND_STATUS_SUCCESS, new File(app.getCacheDir(), "sent.txt"));
        File lost = file("lost.txt", 40);
        long lostId = send(NotificationCenter.SEND_STATUS_CONNECT_FAIL, lost);
        send(-1, new File(app.getCacheDir(), "busy.txt"));
        waitRows(4);
        // items holds the menu labels; each row's dialog shows a subset of them.
        String[] items = app.getResources().getStringArray(R.array.wifi_p2p_history_items);

        View busy = row("busy.txt");
        // A running row refuses the long press, so it gets no menu.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, busy, list.getPositionForView(busy), 0));

        // sent.txt was never written, and its finished send offers items[0] alone.
        assertEquals(items[0] + "|", itemsOf(longPress("sent.txt")));

        AlertDialog menu = longPress("lost.txt");
        assertEquals(items[0] + "|" + items[2] + "|", itemsOf(menu));
        // send again: the peer is known but no link is up, so the send is refused
        shadowOf(menu).clickOnItem(1);
        AppStart.idle(100);
        assertEquals(app.getString(R.string.wifi_p2p_notification_send_fail), ShadowToast.getTextOfLatestToast());
        // with the link up, the same file goes again under the same id to the peer, a second phone
        // on loopback that binds 8987 first; the app's transfer service is served for the bind
        File peerDir = new File(app.getCacheDir(), "peer");
        peerDir.mkdirs();
        peerPhone = new TransferRig.Peer(peerDir);
        peerPhone.transfer.start();
        TransferRig.waitFor("the peer's transfer server", TransferRig::listening);
        fileService = Robolectric.buildService(FileTransferService.class).create();
        ComponentName files = new ComponentName(app, FileTransferService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(files), files,
                fileService.get().onBind(new Intent(app, FileTransferService.class)));
        Device me = new Device();
        me.deviceAddress = "02:00:00:00:00:11";
        service.onP2pThisDeviceChanged(me);
        ConnectionInfo link = new ConnectionInfo();
        link.localAddress = InetAddress.getByName("127.0.0.1");
        link.netMask = "255.255.255.0";
        service.onDeviceConnected(link);
        AppStart.idle(100);
        // The resend reuses lostId, so the peer receives under that id and the same row ends sent
        // instead of a new row being added.
        shadowOf(longPress("lost.txt")).clickOnItem(1);
        TransferRig.waitFor("the peer to receive", () -> peerPhone.receiveEnds.containsKey(lostId));
        assertEquals("lost.txt", peerPhone.incoming.fileName.get(0));
        assertArrayEquals(Files.readAllBytes(lost.toPath()), Files.readAllBytes(new File(peerDir, "lost.txt").toPath()));
        TransferRig.waitFor("the same row to end sent", () -> HistoryProvider.getSingleItem(app, lostId).done
                && HistoryProvider.getSingleItem(app, lostId).success);
        // Still four rows: the resend added none.
        waitRows(4);

        menu = longPress("got.txt");
        // Unlike the sent row's menu, a received row's holds items[1], which removes the file on
        // disk as well as its row.
        assertEquals(items[0] + "|" + items[1] + "|", itemsOf(menu));
        shadowOf(menu).clickOnItem(1);
        waitRows(3);
        assertFalse(got.exists());
        assertNull(HistoryProvider.getSingleItem(app, received));
        assertEquals(app.getString(R.string.history_file_deleted), ShadowToast.getTextOfLatestToast());

        // Item 0 removes the row alone; sent.txt was never written, so nothing on disk is
        // involved.
        shadowOf(longPress("sent.txt")).clickOnItem(0);
        waitRows(2);
        assertNull(HistoryProvider.getSingleItem(app, sent));
    }

    @Test
    public void clearAllAsksThenDeletesTheFinishedRows() throws Exception {
        start();
        send(NotificationCenter.SEND_STATUS_SUCCESS, new File(app.getCacheDir(), "one.txt"));
        receive(NotificationCenter.RECE_STATUS_PEER_STOPPED, new File(app.getCacheDir(), "two.txt"));
        long running = send(-1, new File(app.getCacheDir(), "three.txt"));
        waitRows(3);

        main.findViewById(R.id.btn_clear).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.history_warning_clear), shadowOf(ask).getMessage().toString());
        // The negative button keeps every row.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle(300);
        assertEquals(3, list.getAdapter().getCount());

        main.findViewById(R.id.btn_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing leaves only the running three.txt row, so the clear button hides while the
        // empty-page text stays hidden.
        waitRows(1);
        assertTrue(row("three.txt") != null);
        assertTrue(HistoryProvider.getSingleItem(app, running) != null);
        assertEquals(View.GONE, main.findViewById(R.id.btn_clear).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_no_history).getVisibility());

        // Ending the last transfer gives the page a finished row again, and the clear button comes
        // back.
        center().onEndSending(running, NotificationCenter.SEND_STATUS_SUCCESS);
        waitFor(() -> main.findViewById(R.id.btn_clear).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_clear).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Now every row is finished, so clearing empties the list.
        waitRows(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_no_history).getVisibility());
    }
}
