package com.android.wifidirect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.java.wifiquicktrans.DeviceDescription;
import com.java.wifiquicktrans.DiscoverService;
import com.java.wifiquicktrans.FileDescription;
import com.java.wifiquicktrans.TransferService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The app joined to a Wi-Fi network on loopback (legacy mode), and a second phone made of the
 * project's own DiscoverService and TransferService. Everything started here ends in stop().
 */
class TransferRig {
    /**
     * Addresses that identify each side: connectedPeerRow matches rows by PEER_MAC, and the Peer
     * announces PEER_NAME and PEER_MAC.
     */
    static final String MY_MAC = "aa:bb:cc:00:00:01";
    static final String PEER_MAC = "aa:bb:cc:00:00:02";
    static final String PEER_NAME = "Peer phone";

    final Application app = AppStart.app();
    /**
     * Null while the app is not on screen; leaveApp sets it back to null and stop() checks for
     * that.
     */
    ActivityController<WifiDirectActivity> main;
    final Peer peer;

    TransferRig(File peerDir) {
        peer = new Peer(peerDir);
    }

    /** WelcomeActivity, its 2 s, then the main screen it starts. */
    WifiDirectActivity startApp() {
        // Marks the current version's guide, so the next activity Welcome starts is the main
        // screen, as the next lines take for granted.
        PreferenceSetting.setGuideVersion(app, AppContext.getVersionCode(app));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AppStart.idle(2000);
        // The main activity is built from the very intent that Welcome started, so the extras it
        // was given arrive as well.
        main = Robolectric.buildActivity(WifiDirectActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        AppStart.idle(100);
        return main.get();
    }

    /** Wi-Fi on and connected to a network whose DHCP gave 127.0.0.1/24, as the phone reports it. */
    void joinWifi() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(MY_MAC);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wm).setDhcpInfo(dhcp);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1 /* TYPE_WIFI */, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // The broadcasts sent above are handled by their receivers while the looper idles here.
        AppStart.idle(100);
    }

    /** Runs the main looper while real threads work, until cond holds (at most 20 s). */
    static void waitFor(String what, BooleanSupplier cond) {
        // Up to 400 rounds, each idling the looper for 50 ms and then sleeping 50 ms of real time.
        // The condition is checked after each idle, so results that worker threads post to the
        // main thread are seen. An interrupt ends the wait as an IllegalStateException.
        for (int i = 0; i < 400; i++) {
            AppStart.idle(50);
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the transfer's history row to be done and returns it. */
    HistoryProvider.HistoryData doneRow(long id) {
        // The row may not exist yet, so null is checked before done; the row is read again on
        // return.
        waitFor("the history row to be done", () -> HistoryProvider.getSingleItem(app, id) != null
                && HistoryProvider.getSingleItem(app, id).done);
        return HistoryProvider.getSingleItem(app, id);
    }

    static File file(File dir, String name, int size) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Content that can be rebuilt from the file's name: byte i is i*7 plus the name's
            // length, truncated to a byte. For "a.txt" that gives 5, 12, 19 and so on.
            data[i] = (byte) (i * 7 + name.length());
        }
        Files.write(f.toPath(), data);
        return f;
    }

    /** True once a transfer server listens on 8987; the probe is a body for an unknown id, which is dropped. */
    static boolean listening() {
        // Any IOException, whether a refused connection or the 300 ms timeout running out, counts
        // as not listening.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 8987), 300);
            OutputStream out = s.getOutputStream();
            out.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0});
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    int connectedPeerRow() {
        ListView list = main.get().findViewById(R.id.list_view);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            WifiP2pPeer p = (WifiP2pPeer) list.getAdapter().getItem(i);
            // Status 0 is WifiP2pDevice.CONNECTED, so the peer's row only counts once it shows as
            // connected. The method returns -1 while there is no adapter or no such row.
            if (p != null && PEER_MAC.equals(p.device.deviceAddress) && p.device.status == 0) {
                return i;
            }
        }
        return -1;
    }

    void waitForPeerRow() {
        waitFor("the peer in the list", () -> connectedPeerRow() >= 0);
    }

    void tapPeer() {
        ListView list = main.get().findViewById(R.id.list_view);
        int row = connectedPeerRow();
        // A fresh row view is built from the adapter, since the list may not have laid out its
        // children. performItemClick is true only when a click listener handled it.
        assertTrue(list.performItemClick(list.getAdapter().getView(row, null, list), row, 0));
    }

    /**
     * The user leaves the app before the main looper runs again; the services go on (the history
     * page, which lists transfers while the screen lives, belongs to another issue).
     */
    void leaveApp() {
        if (!main.get().isFinishing()) {
            // finish() comes first, so the activity is finishing while pause, stop and destroy
            // run.
            main.get().finish();
        }
        main.pause().stop().destroy();
        main = null;
    }

    static Notification notification(long id) {
        NotificationManager nm = (NotificationManager) AppStart.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the transfer id cast to int.
        return shadowOf(nm).getNotification((int) id);
    }

    /** The text a view of the notification's content layout shows; "shown" for a visible bar. */
    static String shown(Notification n, int viewId) {
        // The RemoteViews are inflated into a throwaway FrameLayout. A view that is invisible or
        // gone gives null, and a view that is not a TextView gives "shown".
        View v = n.contentView.apply(AppStart.app(), new FrameLayout(AppStart.app())).findViewById(viewId);
        return v.getVisibility() != View.VISIBLE ? null
                : v instanceof TextView ? ((TextView) v).getText().toString() : "shown";
    }

    void stop() {
        if (main != null) {
            leaveApp();
        }
        // The app side is torn down first, then its services, then the peer. The last idle lets
        // callbacks already posted to the main looper run.
        AppStart.stopServices();
        peer.stop();
        AppStart.idle(100);
    }

    /** The other phone: its own discovery and transfer engine on loopback. */
    static class Peer implements TransferService.FileTransferListener, TransferService.FileTransferCallback {
        /**
         * The reply shouldAcceptFile gives. HOLD neither accepts nor rejects, so the offer is left
         * open for the test to answer later.
         */
        static final int ACCEPT = 0;
        static final int REJECT = 1;
        static final int HOLD = 2;

        final File dir;
        final TransferService transfer;
        DiscoverService discover;
        /**
         * Written by the test thread and read on the transfer threads, hence volatile.
         */
        volatile int answer = ACCEPT;
        volatile long incomingId;
        volatile FileDescription incoming;
        /**
         * End status reported for each transfer id, one map for sending and one for receiving; a
         * later report for the same id replaces the earlier one.
         */
        final Map<Long, Integer> sendEnds = new ConcurrentHashMap<>();
        final Map<Long, Integer> receiveEnds = new ConcurrentHashMap<>();
        /** When set, the first progress report after some bytes blocks until it is counted down. */
        volatile CountDownLatch gate;
        /**
         * Set once a transfer thread is blocked on the gate, which lets a test wait until the
         * transfer is mid-way.
         */
        volatile boolean held;
        volatile long lastSendId;

        Peer(File dir) {
            this.dir = dir;
            // The trailing slash makes the path usable as a directory prefix.
            transfer = new TransferService(dir.getPath() + "/");
            transfer.setListener(this);
            transfer.setCallback(this);
        }

        void start() {
            transfer.start();
            DeviceDescription me = new DeviceDescription();
            me.name = PEER_NAME;
            me.macAddress = PEER_MAC;
            me.ipAddress = "127.0.0.1";
            me.netMask = "255.255.255.0";
            me.photo = 2;
            discover = new DiscoverService(me, false, "0.0.0.0");
            discover.start();
        }

        /** Sends files to the app at 127.0.0.1 as a new batch. */
        void send(File... files) {
            FileDescription fd = new FileDescription();
            for (File f : files) {
                fd.fileCount++;
                fd.fileName.add(f.getName());
                fd.fileSize.add(f.length());
                // The file type is chosen by extension; any other name is sent as text/plain.
                fd.fileType.add(f.getName().endsWith(".jpg") ? "image/jpeg"
                        : f.getName().endsWith(".mp3") ? "audio/mpeg"
                        : f.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "text/plain");
                fd.filePath.add(f.getPath());
            }
            transfer.sendFile("127.0.0.1", fd, -1);
        }

        void stop() {
            CountDownLatch g = gate;
            // The gate is released first, so a transfer thread blocked in maybeHold does not keep
            // it waiting up to 20 s.
            if (g != null) {
                g.countDown();
            }
            if (discover != null) {
                discover.stop();
            }
            transfer.stop();
        }

        private void maybeHold(float progress) {
            CountDownLatch g = gate;
            // A report of zero progress passes through, so the hold comes only after some bytes
            // have moved; the wait gives up after 20 s.
            if (g != null && progress > 0) {
                held = true;
                try {
                    g.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the transfer thread can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override public void onSendProgressChanged(long id, int current, float progress) {
            maybeHold(progress);
        }
        @Override public void onReceiveProgressChanged(long id, int current, float progress) {
            maybeHold(progress);
        }
        @Override public void onEndSending(long id, int status) {
            sendEnds.put(id, status);
        }
        @Override public void onEndReceiving(long id, int status) {
            receiveEnds.put(id, status);
        }
        @Override public void onStartReceiving(long id, FileDescription fd, String from) {
        }
        @Override public void onStartSending(long id, FileDescription fd, String to) {
            lastSendId = id;
        }
        @Override public String getStoragePathForFile(long id, int pos, String name, String mime) {
            // Incoming files are stored flat in the peer's directory under their sent names.
            return new File(dir, name).getPath();
        }
        @Override public void cancelIncomingFile(long id) {
        }

        @Override
        public void shouldAcceptFile(long fileid, FileDescription fd, String remoteAddress) {
            // The offer is recorded before answering, so a test can see it even when answer is
            // HOLD.
            incoming = fd;
            incomingId = fileid;
            if (answer == ACCEPT) {
                transfer.acceptReceive(fileid);
            } else if (answer == REJECT) {
                transfer.rejectReceive(fileid);
            }
        }
    }
}
