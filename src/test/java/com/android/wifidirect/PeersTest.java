/*
 * Drives the app from WelcomeActivity into WifiDirectActivity and checks how peers are found,
 * listed, joined, blocked and dropped, in both legacy mode and P2P mode. The phone is played by
 * Robolectric shadows and hand-sent broadcasts (scan results, DHCP info, network and P2P state),
 * while JoinRecorder keeps the last WifiConfiguration passed to connect. Other phones are real
 * DiscoverService instances on loopback, so several checks wait on real sockets through await,
 * which alternates between running the main looper and sleeping. The list is read back as
 * "name|status" strings built from its adapter. tearDown stops the peers, destroys the activity
 * and stops services, so ports and locks are free for the next case.
 */
package com.android.wifidirect;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.wifidirect.HistoryProvider.UserInfo;
import com.android.wifidirect.connectivity.Device;
import com.android.wifidirect.host.P2pPeersShadow;
import com.android.wifidirect.service.WifiDirectService;
import com.java.wifiquicktrans.DeviceDescription;
import com.java.wifiquicktrans.DiscoverService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Peers and connections, from the app's start: the phone is played through Robolectric's Wi-Fi shadows and the
 * broadcasts it would send, the other phones by the project's own DiscoverService on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PeersTest.JoinRecorder.class})
public class PeersTest {

    /** Robolectric's Wi-Fi shadow that also keeps the network the app last asked to join. */
    @Implements(WifiManager.class)
    public static class JoinRecorder extends ShadowWifiManager {
        /**
         * Static so a case can read it after the app's own code has called connect; setUp resets
         * it to null before each case.
         */
        static WifiConfiguration joined;

        @Implementation
        @Override
        protected void connect(WifiConfiguration config, WifiManager.ActionListener listener) {
            // The shadow's own connect still runs afterwards, so the rest of Robolectric's Wi-Fi
            // state behaves as it would without the recorder.
            joined = config;
            super.connect(config, listener);
        }
    }

    // MAC addresses of this phone and of the simulated peers; ME is set as this phone's address in
    // both the Wi-Fi info and the P2P device.
    private static final String ME = "02:00:00:00:00:aa";
    private static final String ANN = "02:00:00:00:00:a1";
    private static final String BOB = "02:00:00:00:00:b2";
    private static final String KIM = "02:00:00:00:00:b3";
    private static final String OWNER = "02:00:00:00:00:cc";
    private static final String DAVE = "02:00:00:00:00:dd";
    /** Eight letters of three UTF-8 bytes each: cut by a char-count length, the datagram loses its photo field. */
    private static final String WIDE_NAME = "张三李四王五赵六";

    private Application app;
    private ActivityController<WifiDirectActivity> main;
    // Every DiscoverService started by other(); each one is stopped in tearDown.
    private final List<DiscoverService> others = new ArrayList<DiscoverService>();

    @Before
    public void setUp() {
        app = AppStart.app();
        // the update check meets a closed loopback port instead of the network
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        // These preferences are written before start() launches WelcomeActivity, so they are in
        // place when it runs.
        PreferenceSetting.setGuideVersion(app, AppContext.getVersionCode(app));
        PreferenceSetting.setPowerClipped(app, true);
        PreferenceSetting.setCreateGroupClipped(app, true);
        PreferenceSetting.setConnectClipped(app, true);
        PreferenceSetting.setSlideClipped(app, true);
        JoinRecorder.joined = null;
    }

    @After
    public void tearDown() {
        // The simulated peers are stopped before the activity and the services are taken down.
        for (DiscoverService other : others) {
            other.stop();
        }
        // main is null when a case never called start(), as in the SSID parsing case.
        if (main != null) {
            main.destroy();
        }
        AppStart.stopServices();
        // System properties are JVM-wide, so the proxy settings are cleared for the test classes
        // that run later.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void legacyDiscoveryListsOnlyAppNetworksAndSearchScansAgain() {
        WifiDirectActivity a = start(false);
        wifiOn();
        // A scan that holds only a network outside the app's SSID pattern leaves the list empty
        // and shows the no-users panel with the unconnected text.
        scan(result("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"));
        assertTrue(rows(a).isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_no_users).getVisibility());
        assertEquals(app.getString(R.string.wifi_p2p_no_user_unconnected), text(a, R.id.text_nouser));

        // Of the four results, HomeNet is dropped by its SSID, and the second Ann result with a
        // different BSSID adds no second row, so two rows remain.
        wifi().setScanResults(asList(result("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]"),
                result("Kuaichuan-3-Ann", ANN, "[ESS]"), result("Kuaichuan-1-Bob", BOB, "[WPA2-PSK-CCMP][ESS]"),
                result("Kuaichuan-3-Ann", "02:00:00:00:00:a9", "[ESS]")));
        // The search button starts a new scan, which returns the results set just above.
        a.findViewById(R.id.text_search).performClick();
        AppStart.idle(50);
        assertEquals(asList("Ann|Available", "Bob|Available"), rows(a));
        assertEquals(View.GONE, a.findViewById(R.id.ll_no_users).getVisibility());
        View ann = row(a, 0);
        // The digit in the SSID picks the avatar: Ann's SSID carries 3 and her row shows
        // friend_avatar_4.
        assertEquals(R.drawable.friend_avatar_4, resId((ImageView) ann.findViewById(R.id.photo)));
        assertEquals(R.drawable.status_available, resId((ImageView) ann.findViewById(R.id.status_img)));
    }

    @Test
    public void tapOnAnOpenPeerJoinsItAndTheConnectionStartsTransferAndDiscovery() throws Exception {
        // This name is wider in UTF-8 bytes than in chars; it and portrait 5 must both appear in
        // the presence datagram.
        ProfileManager.getProfileManager(app).setUserName(WIDE_NAME);
        ProfileManager.getProfileManager(app).setUserPortrait(5);
        WifiDirectActivity a = start(false);
        wifiOn();
        scan(result("Kuaichuan-3-Ann", ANN, "[ESS]"));
        // listens where this device's presence goes: the directed broadcast of 127.0.0.1/24
        DatagramSocket presence = new DatagramSocket(null);
        try {
            // Reuse takes effect only if it is set before bind; the 5 s timeout makes receive
            // throw instead of hanging when no datagram comes.
            presence.setReuseAddress(true);
            presence.setSoTimeout(5000);
            presence.bind(new InetSocketAddress("127.0.0.255", 9022));

            tap(a, 0);
            assertEquals("\"Kuaichuan-3-Ann\"", JoinRecorder.joined.SSID);
            // The scan showed only [ESS], so the join is an open network with key management NONE.
            assertTrue(JoinRecorder.joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

            // The connection info is changed in place, so the app sees BSSID ANN and this phone's
            // MAC ME.
            WifiInfo info = app.getSystemService(WifiManager.class).getConnectionInfo();
            shadowOf(info).setBSSID(ANN);
            shadowOf(info).setMacAddress(ME);
            dhcp(0x0100007f);
            // This network-state broadcast is what turns Ann's row from Available to Connected.
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, network(true)));
            AppStart.idle(50);
            assertEquals(asList("Ann|Connected"), rows(a));

            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            presence.receive(packet);
            // The fields are joined by -#-: name, MAC, IP, two false flags, portrait 5 and the
            // word alive. Decoded as UTF-8, the full eight-letter name must come through.
            assertEquals(WIDE_NAME + "-#-" + ME + "-#-127.0.0.1-#-false-#-false-#-5-#-alive",
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            // The connection must lead to two bound service connections. Binding finishes
            // asynchronously, so this polls for up to 3 s.
            assertTrue(await(() -> shadowOf(app).getBoundServiceConnections().size() == 2, 3000));
            new Socket("127.0.0.1", 8987).close();
        } finally {
            presence.close();
        }
    }

    @Test
    public void tapOnASecurePeerAsksForItsPasswordAndJoinsWithIt() {
        // The cached password for BOB must be offered as the dialog's starting text.
        PreferenceSetting.setCachedPassword(app, BOB, "oldpass1");
        WifiDirectActivity a = start(false);
        wifiOn();
        // Both peers are WPA2, so each tap must open the password dialog instead of joining at
        // once.
        scan(result("Kuaichuan-1-Bob", BOB, "[WPA2-PSK-CCMP][ESS]"), result("Kuaichuan-2-Kim", KIM, "[WPA2-PSK-CCMP][ESS]"));

        tap(a, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WifiP2pDialog);
        assertEquals("Bob", text(dialog, R.id.device_name));
        assertEquals(BOB, text(dialog, R.id.device_address));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.wps_pin_entry).getVisibility());
        EditText pin = (EditText) dialog.findViewById(R.id.wps_pin);
        assertEquals("oldpass1", pin.getText().toString());
        pin.setText("newpass2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(50);

        assertEquals("\"Kuaichuan-1-Bob\"", JoinRecorder.joined.SSID);
        // The typed password goes into preSharedKey in quotes, and the cached entry for BOB is
        // replaced by it.
        assertEquals("\"newpass2\"", JoinRecorder.joined.preSharedKey);
        assertTrue(JoinRecorder.joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("newpass2", PreferenceSetting.getCachedPassword(app, BOB));

        // a second secure peer gets its own dialog
        tap(a, rows(a).indexOf("Kim|Available"));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(KIM, text(dialog, R.id.device_address));
        pin = (EditText) dialog.findViewById(R.id.wps_pin);
        // KIM has no cached password, so the field starts empty; saving Kim's password leaves
        // Bob's entry as it was.
        assertEquals("", pin.getText().toString());
        pin.setText("kimpass3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(50);
        assertEquals("\"Kuaichuan-2-Kim\"", JoinRecorder.joined.SSID);
        assertEquals("kimpass3", PreferenceSetting.getCachedPassword(app, KIM));
        assertEquals("newpass2", PreferenceSetting.getCachedPassword(app, BOB));
    }

    @Test
    public void p2pPeersComeFromTheBroadcastAndATapConnectsToTheOwnerFoundOverUdp() throws Exception {
        WifiDirectActivity a = start(true);
        p2pOn();
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = WIDE_NAME;
        owner.deviceAddress = OWNER;
        owner.status = WifiP2pDevice.AVAILABLE;
        // P2pPeersShadow supplies the peer list that the app reads after the peers-changed
        // broadcast.
        P2pPeersShadow.setPeers(owner);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        AppStart.idle(50);
        assertEquals(asList(WIDE_NAME + "|Available"), rows(a));

        tap(a, 0);
        // The connect outcome is seen only through the activity's log line under the tag
        // WifiDirectActivity.
        assertTrue(logged(" connect success"));
        // The owner announces itself over UDP on loopback, and p2pConnected(false) makes this
        // phone a client of that group.
        other(WIDE_NAME, OWNER, true);
        p2pConnected(false);
        // the owner's name in UTF-8 survives the datagram
        assertTrue(await(() -> rows(a).equals(asList(WIDE_NAME + "|Connected")), 8000));
        // the client advertises its address in the group, not the station's
        DeviceDescription me = ReflectionHelpers.getField(AppStart.wifiService, "mDeviceDescription");
        assertEquals("127.0.0.1", me.ipAddress);

        // an owner sends no die: once silent for 6 s it is only the discovered peer again
        others.get(0).stop();
        // 12 s leaves room beyond the 6 s of silence the row needs before it falls back to
        // Available.
        assertTrue(await(() -> rows(a).equals(asList(WIDE_NAME + "|Available")), 12000));
    }

    @Test
    public void aPeerHeardOverUdpIsConnectedUntilItsDieAndDisconnectStopsTransferAndDiscovery() throws Exception {
        WifiDirectActivity a = start(true);
        p2pOn();
        p2pConnected(true);
        other("Dave", DAVE, false);
        assertTrue(await(() -> rows(a).equals(asList("Dave|Connected")), 8000));
        // A connected row shows a disconnect button.
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.btn_disconnect).getVisibility());
        // Stopping a peer that is not an owner lets it send its die, which removes the row
        // outright instead of turning it back to Available.
        others.get(0).stop();
        // its die comes within a second, well before 6 s of silence could count
        assertTrue(await(() -> rows(a).isEmpty(), 4000));

        other("Dave", DAVE, false);
        assertTrue(await(() -> rows(a).equals(asList("Dave|Connected")), 8000));
        p2pConnected(true);
        // After the group is reported again, exactly one multicast lock must be active.
        assertEquals(1, wifi().getActiveLockCount());
        // The log shows the group removal, but the list is checked only after the disconnected
        // broadcast that follows.
        row(a, 0).findViewById(R.id.btn_disconnect).performClick();
        AppStart.idle(50);
        assertTrue(logged(" remove group success"));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network(false)));
        AppStart.idle(50);
        assertTrue(rows(a).isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // the multicast lock is let go
        assertEquals(0, wifi().getActiveLockCount());
        // the owner's discovery socket is closed
        new DatagramSocket(7024).close();
    }

    @Test
    public void longPressBlocksAConnectedPeerAndBlockedPeersStayOutOfTheList() throws Exception {
        // blocked before: its MAC differs from the peer's before the first ':' only, which still matches
        UserInfo eve = new UserInfo();
        eve.macAddress = "06:00:00:00:00:ee";
        eve.userName = "Eve";
        eve.isBlocked = true;
        // Stored before start, so the blacklist is already in place when the activity first loads
        // peers.
        HistoryProvider.insert(app, eve);
        WifiDirectActivity a = start(true);
        p2pOn();
        p2pConnected(true);
        other("Eve", "02:00:00:00:00:ee", false);
        other("Dave", DAVE, false);
        WifiDirectService service = AppStart.wifiService;
        // Waiting for both conditions keeps the check from passing before Eve's announcement has
        // arrived: the service knows Eve's IP, yet only Dave is listed.
        assertTrue(await(() -> service.getDeviceIpForMac("02:00:00:00:00:ee") != null
                && rows(a).equals(asList("Dave|Connected")), 8000));

        ListView list = (ListView) a.findViewById(R.id.list_view);
        // The long-press listener is called directly and must return true; item 0 of the dialog it
        // opens is the blocking choice.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(a, 0), 0, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.idle(50);
        assertEquals(app.getString(R.string.settings_blacklist_added), ShadowToast.getTextOfLatestToast());
        ArrayList<UserInfo> blocked = new ArrayList<UserInfo>();
        HistoryProvider.loadBlackList(app, blocked);
        // The newest blacklist entry is the last one in the loaded list.
        assertEquals(DAVE, blocked.get(blocked.size() - 1).macAddress);
        assertTrue(await(() -> rows(a).isEmpty(), 3000));
        // Blocking hides Dave from the list, but the service still holds his IP.
        assertTrue(service.getDeviceIpForMac(DAVE) != null);
    }

    @Test
    public void ssidsOfTheAppAreRecognisedAndParsed() {
        // A valid SSID is the prefix, one digit, a dash and a non-empty name, with or without
        // quotes around it. Two digits, a letter or an empty name fail, and null returns false
        // without throwing.
        assertTrue(WifiDirectActivity.validate("Kuaichuan-3-Ann"));
        assertTrue(WifiDirectActivity.validate("\"Kuaichuan-9-Ann\""));
        assertFalse(WifiDirectActivity.validate("Kuaichuan-10-Ann"));
        assertFalse(WifiDirectActivity.validate("Kuaichuan-x-Ann"));
        assertFalse(WifiDirectActivity.validate("Kuaichuan-3-"));
        assertFalse(WifiDirectActivity.validate("HomeNet"));
        assertFalse(WifiDirectActivity.validate(null));
        // The name runs from after the digit up to the next dash, so the trailing -B is dropped.
        assertEquals("Ann", WifiDirectActivity.getDeviceNameForSsid("Kuaichuan-3-Ann-B"));
        assertEquals(3, WifiDirectActivity.getDevicePhotoForSsid("Kuaichuan-3-Ann"));
        // -1 is returned for an SSID outside the app's pattern.
        assertEquals(-1, WifiDirectActivity.getDevicePhotoForSsid("HomeNet"));
        Device me = new Device();
        me.photo = 2;
        me.deviceName = "Ann";
        // Builds the quoted SSID from photo and name, the reverse of the two getters above.
        assertEquals("\"Kuaichuan-2-Ann\"", WifiDirectActivity.getSsidForDevice(me));
    }

    @Test
    public void connectedPeersComeFirstThenRecentOnesThenTheRest() {
        WifiDirectActivity a = start(false);
        Device cached = device("Bea", "02:00:00:00:00:02", 3);
        cached.photo = 7;
        // The cached entry for ...:02 carries the name Bea and photo 7, which replace peer B's
        // shown name and avatar.
        PreferenceSetting.cacheDevice(app, cached, "B");
        a.onPeersAvailable(asList(device("A", "02:00:00:00:00:01", 3), device("B", "02:00:00:00:00:02", 3),
                device("C", "02:00:00:00:00:03", 3)));
        // C's MAC is also in the connected list as Cid, so it appears once, under the connected
        // entry's name.
        a.onConnectedDevicesChanged(asList(device("Cid", "02:00:00:00:00:03", 0), device("D", "02:00:00:00:00:04", 0)));
        AppStart.idle(50);
        // Order: the two connected rows, then the cached Bea, then A. Photo 7 shows
        // friend_avatar_8, one above the photo number, as with Ann's 3 and friend_avatar_4.
        assertEquals(asList("Cid|Connected", "D|Connected", "Bea|Available", "A|Available"), rows(a));
        assertEquals(R.drawable.friend_avatar_8, resId((ImageView) row(a, 2).findViewById(R.id.photo)));
    }

    // ---- the app's start and the phone's part

    private WifiDirectActivity start(boolean p2pMode) {
        // Stores the mode before the welcome screen runs, then follows the intent it starts into
        // WifiDirectActivity, which is kept in main for tearDown.
        PreferenceSetting.setP2pMode(app, p2pMode);
        AppStart.serveServices();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // 2000 ms of looper time lets the welcome screen's queued work run, so its next activity
        // has been started.
        AppStart.idle(2000);
        main = Robolectric.buildActivity(WifiDirectActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        AppStart.idle(100);
        return main.get();
    }

    private ShadowWifiManager wifi() {
        // Because of the @Config shadows, this shadow is a JoinRecorder.
        return shadowOf(app.getSystemService(WifiManager.class));
    }

    private void wifiOn() {
        // The manager call sets the shadow's state and the broadcast tells the app's receivers;
        // both are needed.
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        AppStart.idle(100);
    }

    private void scan(ScanResult... results) {
        wifi().setScanResults(asList(results));
        // Makes the app read the results that were set on the shadow just before.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        AppStart.idle(50);
    }

    private static ScanResult result(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        return result;
    }

    /** ipAddress (127.0.0.1 is 0x0100007f: first octet in the low byte) in a /24, as DhcpInfo holds it. */
    private void dhcp(int ipAddress) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipAddress;
        dhcp.serverAddress = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        wifi().setDhcpInfo(dhcp);
    }

    private static NetworkInfo network(boolean connected) {
        // The arguments are the detailed state, TYPE_WIFI, subtype 0, available, and the connected
        // flag.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
    }

    private void p2pOn() {
        WifiP2pDevice me = new WifiP2pDevice();
        me.deviceName = "Me";
        me.deviceAddress = ME;
        // P2P on, followed by this device's details, so the app learns that its own P2P MAC is ME.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me));
        AppStart.idle(100);
    }

    /** The group is formed with the owner on loopback; the service's channel gets its connection info. */
    private void p2pConnected(boolean owner) {
        // the phone is on no WLAN: the station has no address
        dhcp(0);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The channel is taken from the service's Connectivity, so connection-info requests made
        // on that channel get this info.
        Object connectivity = ReflectionHelpers.getField(AppStart.wifiService, "mConnectivity");
        WifiP2pManager.Channel channel = ReflectionHelpers.getField(connectivity, "mChannel");
        shadowOf(app.getSystemService(WifiP2pManager.class)).setConnectionInfo(channel, info);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network(true)));
        AppStart.idle(100);
    }

    /** Another phone: the project's own discovery in P2P mode, on loopback. */
    private void other(String name, String mac, boolean owner) {
        DeviceDescription description = new DeviceDescription();
        description.name = name;
        description.macAddress = mac;
        description.ipAddress = "127.0.0.1";
        description.netMask = "255.255.255.0";
        description.isOwner = owner;
        description.photo = 4;
        // The description is announced as given, so its photo 4 and isOwner decide how the app
        // shows and treats this peer.
        DiscoverService other = new DiscoverService(description, true, "127.0.0.1");
        other.start();
        // Added at the front, so others.get(0) is always the peer started last.
        others.add(0, other);
    }

    // ---- reading the screen

    private static View row(Activity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        // A fresh view from the adapter, so it shows the adapter's current data even when the
        // ListView has not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row as "name|status". */
    private static List<String> rows(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.status)).getText());
        }
        return rows;
    }

    private static void tap(Activity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        // Passing the fresh row fires the item click listener as a tap would; the looper then runs
        // for 50 ms.
        list.performItemClick(row(a, position), position, 0);
        AppStart.idle(50);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int resId(ImageView view) {
        // The resource id that Robolectric recorded when the drawable was made, which tells which
        // avatar or status icon was set.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WifiDirectActivity")) {
            // Only an exact match counts, leading space included.
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static Device device(String name, String mac, int status) {
        Device device = new Device();
        device.deviceName = name;
        device.deviceAddress = mac;
        device.status = status;
        return device;
    }

    /** Polls while real sockets work, running the main looper; at most about the given time. */
    private static boolean await(BooleanSupplier condition, int millis) throws InterruptedException {
        // millis / 50 rounds down: for 8000 ms that gives up to 160 rounds of 10 ms of looper time
        // and a 50 ms sleep, plus one last check after the loop.
        for (int i = 0; i < millis / 50; i++) {
            AppStart.idle(10);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        AppStart.idle(10);
        return condition.getAsBoolean();
    }
}
