/*
 * Finds peer devices on the local network and keeps a timed list of them, reporting each change to
 * a listener. In normal mode each node broadcasts a serialized description of itself once a second
 * to the subnet broadcast address, listens on that same port, and answers each broadcast from
 * another host with a unicast copy of its own description. In P2P mode non-owners send their
 * description to the owner's address, and the owner relays each newcomer's description to every
 * known device and theirs to the newcomer. All receiving threads feed updateAliveDevices, and a
 * cleaner thread drops entries that have been silent for ALIVE_PERIOD. Replies and relays are
 * queued to one message thread, which is why start() creates it before the others.
 */
package com.java.wifiquicktrans;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

public class DiscoverService {
    private static final String TAG = "DiscoverService";

    /**
     * Group that ListenThread joins on BROADCAST_PORT; SendThread itself sends to the subnet
     * broadcast address mHost, not to this group.
     */
    private static final String MULTICAST_GROUP_IP = "239.255.8.0";
    /**
     * Destination of SendThread's broadcasts and the port ListenThread binds, so every node in
     * normal mode both sends and hears on it.
     */
    private static final int BROADCAST_PORT = 9022;
    /**
     * Unicast reply port: MainThread sends here on MSG_SEND_DATAGRAM and DatagramThread receives
     * on it.
     */
    private static final int DATAGRAM_PORT = 1213;
    /**
     * Non-owners bind this in P2P mode to receive the descriptions the owner relays through
     * MSG_SEND_DEVICE.
     */
    private static final int P2P_LISTENER_PORT = 7025;
    /**
     * The P2P owner binds this, and non-owners' NetworkThreadConnect sends their descriptions to
     * it.
     */
    private static final int P2P_CONNECTOR_PORT = 7024;
    /**
     * Field separator for the wire format; a name containing it shifts every later field, and the
     * photo field then usually fails to parse, so the packet is dropped.
     */
    private static final String SPLIT = "-#-";

    /**
     * Message codes dispatched by MainThread.handleMessage.
     */
    private static final int MSG_SEND_DATAGRAM = 1001;
    private static final int MSG_SEND_DEVICE = 1002;
    private static final int MSG_NOTIFY_CHANGED = 1003;
    
    /**
     * Called with a new list on each change, on whichever thread noticed it (a receiver, the
     * cleaner or the message thread), while the alive-list lock is held.
     */
    public interface OnConnectedDevicesChangedListener {
        public void onConnectedDevicesChanged(Collection<DeviceDescription> connectedDevices);
    }

    private String mHost;
    /**
     * Final: setDeviceDescription changes its contents in place through copyValue rather than
     * replacing it, so running threads that read mDevice see the new values.
     */
    private final DeviceDescription mDevice;
    private boolean mIsRunning;
    /**
     * Every other host address of the subnet, filled once by the constructor through getAllIps.
     */
    private final ArrayList<String> mIps = new ArrayList<String>();
    private MulticastSocket mMulticastSocket;
    private DatagramSocket mDatagramSocket;
    private OnConnectedDevicesChangedListener mListener;
    /**
     * Single consumer of queued sends and notifications; it is null outside start()..stop().
     */
    private MainThread mMainThread;

    private ThreadBase mSendThread;
    private ThreadBase mListenThread;
    private ThreadBase mDatagramThread;
    private ThreadBase mCleanThread;
    /**
     * Guarded by synchronizing on the list itself; each access in this class takes that lock.
     */
    private ArrayList<AliveDeviceItem> mAliveDevices = new ArrayList<AliveDeviceItem>();
    private static final long CLEAN_INTERVAL = 1000;
    private static final long INTERVAL = 1000;
    /**
     * 6000 ms: with announcements once a second, a device is dropped after about six silent
     * seconds, checked once per CLEAN_INTERVAL.
     */
    private static final long ALIVE_PERIOD = (INTERVAL + CLEAN_INTERVAL) * 3;

    /**
     * Own serialized 'alive' description, rebuilt by constructData(); senders reread it on each
     * send, so setDeviceDescription takes effect with the next packet.
     */
    private String mData;
    private static final String COMMAND_ALIVE = "alive";
    private static final String COMMAND_DIE = "die";
    private InetAddress mInetAddress;

    private boolean mP2pMode;
    /**
     * In P2P mode this is the owner's host that NetworkThreadConnect sends to; an owner never
     * starts that thread, so it does not read this.
     */
    private String mServiceAddress;

    public DiscoverService(DeviceDescription info, boolean p2pMode, String serviceAddress) {
        mDevice = new DeviceDescription(info);

        try {
            // ListenThread uses this to pick the interface for joining the group; it stays null if
            // the lookup fails.
            mInetAddress = InetAddress.getByName(mDevice.ipAddress);
        } catch (UnknownHostException e) {
            System.printStackTrace(e);
        }
        
        // generate host and ips according to ip address and subnet mask
        mHost = getBroadcastIp(mDevice.ipAddress, mDevice.netMask);
        getAllIps(mDevice.ipAddress, mDevice.netMask);

        mServiceAddress = serviceAddress;
        mP2pMode = p2pMode;
    }

    /**
     * Walks the numbers from ipTOint(network)+1 up to ipTOint(broadcast)-1, turns each back into
     * text with intTOip, and skips the one equal to the local address.
     */
    private void getAllIps(String ip, String mask) {
        String broadcastIp = getBroadcastIp(ip, mask);
        long lastHost = ipTOint(broadcastIp) - 1;
        String networkIp = getNetworkIp(ip, mask);
        long firstHost = ipTOint(networkIp) + 1;
        long localIp = ipTOint(ip);
        
        for (long i = firstHost; i <= lastHost; i++) {
            if (i != localIp) {
                mIps.add(intTOip(i));
            }
        }
    }

    private String getNetworkIp(String ip, String mask) {
        String[] mask_s = mask.split("\\.");
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < mask_s.length; i++) {
            mask_s[i] = String.valueOf(Integer.parseInt(mask_s[i]));
        }
        
        String[] ip_s = ip.split("\\.");
        
        for (int i = 0; i < mask_s.length; i++) {
            mask_s[i] = String.valueOf(Integer.parseInt(ip_s[i]) & Integer.parseInt(mask_s[i]));
        }
        
        for (int i = 0; i < mask_s.length; i++) {
            sb.append(intTOstr(mask_s[i]));
            sb.append(".");
        }

        sb.deleteCharAt(sb.length() - 1);

        return parseIp(sb.toString());
    }

    /**
     * Packs the four octets into one long with weights 255^3, 255^2, 255 and 1; intTOip divides by
     * the same weights, so getAllIps counts in this scale.
     */
    private long ipTOint(String ip) {
        String[] ip_s = ip.split("\\.");
        long ip_i = 0L;
        ip_i = Long.parseLong(ip_s[0]) * 255L * 255L * 255L + Long.parseLong(ip_s[1]) * 255L * 255L
                + Long.parseLong(ip_s[2]) * 255L + Long.parseLong(ip_s[3]);
        return ip_i;
    }

    private String intTOip(long ipint) {
        StringBuffer sb = new StringBuffer();

        long num = ipint / (255L * 255 * 255);
        long num1 = ipint % (255L * 255 * 255);
        sb.append(String.valueOf(num));
        sb.append(".");

        num = num1 / (255L * 255);
        num1 = num1 % (255L * 255);
        sb.append(String.valueOf(num));
        sb.append(".");

        num = num1 / 255L;
        num1 = num1 % 255L;
        sb.append(String.valueOf(num));
        sb.append(".");

        num = num1;
        sb.append(String.valueOf(num));

        return sb.toString();
    }

    /**
     * Returns null when either input is null instead of computing anything.
     */
    private String getBroadcastIp(String ipAddr, String netMask) {
        String result = null;
        
        if (ipAddr != null && netMask != null) {
            result = calcBroadcastIp(ipAddr, netMask);
        }
        
        return result;
    }

    private String calcBroadcastIp(String ipAddr, String netMask) {
        String[] mask_s = netMask.split("\\.");
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < mask_s.length; i++) {
            // The inverse of a mask octet is a negative int, e.g. ~255 = -256 and ~0 = -1; only
            // its low 8 bits are used later by intTOstr.
            mask_s[i] = String.valueOf(~Integer.parseInt(mask_s[i]));
        }
        
        String[] ip_s = ipAddr.split("\\.");
        
        for (int i = 0; i < mask_s.length; i++) {
            // e.g. 20 | -256 = -236, whose low 8 bits are 00010100, so host octets under a 255
            // mask come back unchanged.
            mask_s[i] = String.valueOf(Integer.parseInt(ip_s[i]) | Integer.parseInt(mask_s[i]));
        }
        
        for (int i = 0; i < mask_s.length; i++) {
            sb.append(intTOstr(mask_s[i]));
            sb.append(".");
        }

        sb.deleteCharAt(sb.length() - 1);

        return (parseIp(sb.toString()));
    }

    /**
     * Eight-character binary text: non-negative values are left-padded with zeros, while negative
     * values, whose toBinaryString has 32 characters, keep only the last 8 bits, e.g. -236 gives
     * 00010100.
     */
    private String intTOstr(int d) {
        String result = Integer.toBinaryString(d);
        int padding = 8 - result.length();
        
        for (int i = 0; i < padding; i++) {
            result = "0" + result;
        }

        if (padding < 0) {
            result = result.substring(24, 32);
        }

        return result;
    }

    private String intTOstr(String s) {
        return intTOstr(Integer.parseInt(s));
    }

    /**
     * Turns dotted 8-bit binary groups back into dotted decimal with strToint, e.g.
     * 11000000.10101000 becomes 192.168.
     */
    private String parseIp(String binaryIp) {
        String octets[] = binaryIp.split("\\.");
        StringBuffer m = new StringBuffer();
        
        for (int i = 0; i < octets.length; i++) {
            m.append(strToint(octets[i]));
            m.append(".");
        }

        m.deleteCharAt(m.length() - 1);

        return m.toString();
    }

    /**
     * Reads the text as base 2, weighting the leftmost character by 2^(length-1); '00010100' gives
     * 16 + 4 = 20.
     */
    private int strToint(String binary) {
        int len = binary.length();
        int sum = 0;
        
        for (int i = 0; i < binary.length(); i++) {
            String m = String.valueOf(binary.charAt(i));
            len--;
            sum += (int) Math.pow(2, len) * Integer.parseInt(m);
        }

        return sum;
    }
    
    /**
     * While running, this queues MSG_NOTIFY_CHANGED so the new listener receives the current list
     * from the message thread without waiting for the next change.
     */
    public void setListener(OnConnectedDevicesChangedListener listener) {
        mListener = listener;
        // before start() or after stop() there is no message thread, and nothing found to report
        MessageThread main = mMainThread;
        if (main != null) {
            MessageThread.SimpleMessage msg = MessageThread.SimpleMessage.obtainMessage(MSG_NOTIFY_CHANGED, null);
            main.enqueueMessage(msg);
        }
    }

    /**
     * Synchronized with stop() and guarded by mIsRunning, so a second call only logs; which
     * threads run depends on mP2pMode and, in P2P mode, on mDevice.isOwner.
     */
    public synchronized void start() {
        if (mIsRunning) {
            System.print("discover service is already running");
            return;
        }

        System.print("starting discover service");
        
        // message handler, first: the threads below hand it what they receive
        mMainThread = new MainThread();
        mMainThread.start();
        
        // sender
        if (!mP2pMode) {
            // Normal mode runs three threads: a broadcast sender, a broadcast listener and a
            // unicast reply listener.
            mSendThread = new SendThread();
            mSendThread.start();
            
            // listener
            mListenThread = new ListenThread();
            mListenThread.start();
            
            // datagram listener
            mDatagramThread = new DatagramThread();
            mDatagramThread.start();
        } else {
            // In P2P mode everyone listens (the owner on P2P_CONNECTOR_PORT, others on
            // P2P_LISTENER_PORT), and only non-owners announce themselves to the owner.
            mListenThread = new NetworkThreadListen(mDevice.isOwner);
            mListenThread.start();
            
            if (!mDevice.isOwner) {
                mSendThread = new NetworkThreadConnect();
                mSendThread.start();
            }
        }
        // cleaner
        mCleanThread = new CleanThread();
        mCleanThread.start();

        mIsRunning = true;
    }

    /**
     * Quits each thread that was started and clears its reference; the P2P and normal paths leave
     * different fields null, hence the null checks.
     */
    public synchronized void stop() {
        if (!mIsRunning) {
            System.print("discover service is already stopped");
            return;
        }

        System.print("stopping discover service");
        
        if (mSendThread != null) {
            mSendThread.quit();
            mSendThread = null;
        }
        
        if (mListenThread != null) {
            mListenThread.quit();
            mListenThread = null;
        }
        
        if (mDatagramThread != null) {
            mDatagramThread.quit();
            mDatagramThread = null;
        }
        
        // The message and cleaner threads are started in both modes, so they need no null check.
        mMainThread.quit();
        mMainThread = null;
        
        mCleanThread.quit();
        mCleanThread = null;

        mIsRunning = false;
    }
    
    public boolean isRunning() {
        return mIsRunning;
    }

    private void constructData() {
        mData = constructData(mDevice, false);
    }
    
    private String constructData(DeviceDescription device, boolean isDie) {
        return new StringBuilder(String.valueOf(device.name)).append(SPLIT)
                .append(device.macAddress).append(SPLIT)
                .append(device.ipAddress).append(SPLIT)
                .append(device.isAp).append(SPLIT)
                .append(device.isOwner).append(SPLIT)
                .append(device.photo).append(SPLIT)
                .append(isDie ? COMMAND_DIE : COMMAND_ALIVE)
                .toString();
    }
    
    /**
     * Needs at least six fields and a numeric photo, otherwise it returns null and callers ignore
     * the packet; isAp and isOwner are true only for the exact text 'true'.
     */
    private DeviceDescription resolveData(String data) {
        String[] datas = data.split(SPLIT);
        if (datas.length < 6) {
            return null;
        }
        
        Integer photo;
        try {
            photo = Integer.valueOf(datas[5]);
        } catch (NumberFormatException e) {
            return null;
        }
        
        // a new object each time: the listening threads resolve packets at once, and the owner
        // queues the device it got for the message thread
        DeviceDescription device = new DeviceDescription();
        device.name = datas[0];
        device.macAddress = datas[1];
        device.ipAddress = datas[2];
        device.isAp = "true".equals(datas[3]);
        device.isOwner = "true".equals(datas[4]);
        device.photo = photo;
        
        return device;
    }
    
    /**
     * The seventh field is the command; a packet with only six fields yields null, which callers
     * treat as alive.
     */
    private String resolveCommand(String data) {
        String[] datas = data.split(SPLIT);
        
        if (datas.length > 6) {
            return datas[6];
        }
        
        return null;
    }
    
    /**
     * Entries are keyed by MAC address; packets carrying our own MAC, such as our own broadcasts
     * looped back, are ignored.
     */
    private void updateAliveDevices(DeviceDescription d, boolean isDie) {
        if (d.macAddress.equals(mDevice.macAddress)) {
            return;
        }
        
        boolean changed = false;
        AliveDeviceItem theDevice = null;
        
        synchronized (mAliveDevices) {
            for (AliveDeviceItem da : mAliveDevices) {
                if (da.device.macAddress.equals(d.macAddress)) {
                    theDevice = da;
                    // The matched entry is updated in place before the die check, and the result
                    // of update decides whether a known device triggers a notification.
                    changed = da.device.update(d);
                    break;
                }
            }
            
            // A die message removes the entry if one matched and notifies listeners in either
            // case.
            if (isDie) {
                mAliveDevices.remove(theDevice);
                notifyConnectedDevicesChanged();
                return;
            }
            
            // A new MAC is stored as its own DeviceDescription, wrapped with the current time, and
            // is always reported.
            if (theDevice == null) {
                theDevice = new AliveDeviceItem(new DeviceDescription(d));
                theDevice.lastAliveTime = java.lang.System.currentTimeMillis();
                mAliveDevices.add(theDevice);
                System.print("*****************new device found: name = " + d.name + "*****************");
                notifyConnectedDevicesChanged();
            } else {
                // A known device only refreshes its timestamp, which keeps CleanThread from
                // dropping it; listeners hear about it only when update reported a change.
                theDevice.lastAliveTime = java.lang.System.currentTimeMillis();
                System.print("device alive report : name = " + d.name + ", time = " + theDevice.lastAliveTime);
                if (changed) {
                    notifyConnectedDevicesChanged();
                }
            }
        }
    }
    
    /**
     * Changes our own description in place and rebuilds mData; the senders pick it up on their
     * next send.
     */
    public void setDeviceDescription(DeviceDescription dd) {
        mDevice.copyValue(dd);
        constructData();
    }

    /**
     * Pairs a peer's description with the last time a packet about it arrived; CleanThread
     * compares that time against ALIVE_PERIOD.
     */
    private static class AliveDeviceItem {
        private final DeviceDescription device;
        private long lastAliveTime;
        
        private AliveDeviceItem(DeviceDescription d) {
            device = d;
        }
    }
    
    /**
     * Builds a new list holding the current device objects, which stay shared with mAliveDevices
     * and may later be updated by updateAliveDevices. Callers often already hold the lock, which
     * works because Java monitors are reentrant.
     */
    private void notifyConnectedDevicesChanged() {
        if (mListener != null) {
            ArrayList<DeviceDescription> devices = new ArrayList<DeviceDescription>();
            
            synchronized (mAliveDevices) {
                for (AliveDeviceItem item : mAliveDevices) {
                    devices.add(item.device);
                }
                // handed over under the lock, so the lists reach the listener in the order taken
                mListener.onConnectedDevicesChanged(devices);
            }
        }
    }
    
    /**
     * Receives the broadcasts that other nodes' SendThreads send to BROADCAST_PORT, records each
     * sender, and queues a unicast reply carrying our own description to that sender's
     * DatagramThread.
     */
    private class ListenThread extends ThreadBase {
        private DatagramSocket mDS = null;

        public ListenThread() {
            super("ListenThread");
        }

        @Override
        public void handleRun() {
            // Finds the interface that owns our address so the group is joined on that interface.
            NetworkInterface myinterface = null;
            try {
                myinterface = NetworkInterface.getByInetAddress(mInetAddress);
                NetworkInterface.getNetworkInterfaces();
            } catch (SocketException e) {
                e.printStackTrace();
            }

            // receive cuts packets longer than 256 bytes to this size, and the buffer is reused,
            // so each message is copied into a String first.
            byte data[] = new byte[256];
            MulticastSocket ms;
            DeviceDescription device;
            
            try {
                InetAddress ip = InetAddress.getByName(MULTICAST_GROUP_IP);
                if (!ip.isMulticastAddress()) {
                    return;
                }
                ms = new MulticastSocket(BROADCAST_PORT);
                // false leaves loopback on, so our own packets can come back; updateAliveDevices
                // drops them by MAC, and the source check below skips replying to them.
                ms.setLoopbackMode(false);
                ms.setReuseAddress(true);
                mDS = ms;
                ms.joinGroup(new InetSocketAddress(ip, BROADCAST_PORT), myinterface);
            } catch (IOException e) {
                System.print("ListenThread: Exception, quit.");
                return;
            }

            while (!mQuit) {
                try {
                    DatagramPacket p = new DatagramPacket(data, data.length);
                    // Blocks until a packet arrives; quit() closes the socket to break this call
                    // with an exception, after which the loop sees mQuit.
                    ms.receive(p);
                    String message = new String(p.getData(), 0, p.getLength());
                    System.print("ListenThread: broadcast received, message = " + message);
                    device = resolveData(message);
                    if (device == null) {
                        continue;
                    }
                    
                    boolean isDie = COMMAND_DIE.equals(resolveCommand(message));
                    updateAliveDevices(device, isDie);
                    
                    String sourceHost = p.getAddress() != null ? p.getAddress().getHostAddress() : null;
                    // Replies go to every other host, die messages included; the send runs on the
                    // message thread so this loop returns to receive at once.
                    if (sourceHost != null && !sourceHost.equals(mDevice.ipAddress)) {
                        MessageThread.SimpleMessage msg = MessageThread.SimpleMessage.obtainMessage(MSG_SEND_DATAGRAM, null);
                        msg.data = sourceHost;
                        mMainThread.enqueueMessage(msg);
                    }
                } catch (Exception e) {
                    System.printStackTrace(e);
                }
            }
        }
        
        @Override
        public void quit() {
            // The flag is set before closing, so the exception that close raises in receive() ends
            // the loop instead of being retried.
            super.quit();
            if (mDS != null && !mDS.isClosed()) {
                mDS.close();
            }
        }
    }
    
    /**
     * Receives the unicast replies MainThread sends to DATAGRAM_PORT, so a node learns of peers
     * that answered its broadcast without waiting for their own broadcasts.
     */
    private class DatagramThread extends ThreadBase {
        private DatagramSocket mDS = null;
        
        public DatagramThread() {
            super("DatagramThread");
        }

        @Override
        public void handleRun() {
            byte data[] = new byte[256];
            DatagramSocket ds = null;
            
            try {
                // Created unbound so address reuse can be enabled before bind, where it takes
                // effect.
                ds = new DatagramSocket(null);
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(DATAGRAM_PORT));
                mDS = ds;
            } catch (SocketException e) {
                System.print("DatagramThread: Exception,quit.");
                return;
            }

            while (!mQuit) {
                try {
                    DatagramPacket p = new DatagramPacket(data, data.length);
                    ds.receive(p);
                    String message = new String(p.getData(), 0, p.getLength());
                    System.print("DatagramThread: datagram received, message = " + message);
                    DeviceDescription device = resolveData(message);
                    if (device == null) {
                        continue;
                    }
                    boolean isDie = COMMAND_DIE.equals(resolveCommand(message));
                    updateAliveDevices(device, isDie);
                } catch (SocketException e) {
                    System.printStackTrace(e);
                } catch (IOException e) {
                    System.printStackTrace(e);
                }
            }
        }
        
        @Override
        public void quit() {
            super.quit();
            if (mDS != null && !mDS.isClosed()) {
                mDS.close();
            }
        }
    }
    
    /**
     * Broadcasts our description to mHost:BROADCAST_PORT once per INTERVAL, and on quit sends one
     * final die message so peers drop us at once instead of after ALIVE_PERIOD.
     */
    private class SendThread extends ThreadBase {
        public SendThread() {
            super("SendThread");
        }
        
        @Override
        public void handleRun() {
            MulticastSocket ms;
            InetAddress ip;
            try {
                // send by broadcast
                ip = InetAddress.getByName(mHost);
                ms = new MulticastSocket();
                ms.setLoopbackMode(false);
                ms.setTimeToLive(1);
            } catch (IOException e) {
                System.print("SendThread Exception, quit. ");
                return;
            }

            // Builds mData before the first send; the loop rereads it on each pass.
            constructData();
            while (!mQuit) {
                try {
                    DatagramPacket packet = new DatagramPacket(mData.getBytes(), mData.getBytes().length, ip,
                            BROADCAST_PORT);
                    ms.send(packet);
                    System.print("SendThread: broadcast sended, mHost = " + mHost);
                } catch (Exception e) {
                    System.printStackTrace(e);
                }
                
                try {
                    // An interrupt only cuts the wait short; the loop goes on until mQuit is set.
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    System.printStackTrace(e);
                }
            }

            try {
                String data = constructData(mDevice, true);
                DatagramPacket packet = new DatagramPacket(data.getBytes(), data.getBytes().length, ip, BROADCAST_PORT);
                ms.send(packet);
                System.print("**************** SendThread: quit sended, mHost = " + mHost + " ****************");
            } catch (Exception e) {
                System.printStackTrace(e);
            }
            ms.close();
        }
    }
    
    /**
     * Once per CLEAN_INTERVAL removes entries whose last report is older than ALIVE_PERIOD and
     * notifies once per pass if anything was removed.
     */
    private class CleanThread extends ThreadBase {
        public CleanThread() {
            super("CleanThread");
        }
        
        @Override
        public void handleRun() {
            AliveDeviceItem item = null;
            
            while (!mQuit) {
                boolean changed = false;
                
                synchronized (mAliveDevices) {
                    // Walks backwards so a removal does not shift entries not yet visited; e.g. at
                    // now = 10000 an entry last seen at 3500 (6500 ms ago) is removed, while one
                    // seen at 4500 (5500 ms ago) stays.
                    for (int i = mAliveDevices.size() - 1; i >= 0; i--) {
                        item = mAliveDevices.get(i);
                        long nowTime = java.lang.System.currentTimeMillis();
                        if (nowTime - item.lastAliveTime > ALIVE_PERIOD) {
                            mAliveDevices.remove(item);
                            changed = true;
                            System.print("*****************device dead, name = " + item.device.name +  "*****************");
                        }
                    }
                    
                    if (changed) {
                        notifyConnectedDevicesChanged();
                    }
                }

                try {
                    Thread.sleep(CLEAN_INTERVAL);
                } catch (InterruptedException e) {
                    System.printStackTrace(e);
                }
            }
        }
    }
    
    /**
     * P2P receiver: the owner collects announcements and relays them, while a non-owner only
     * records what the owner relays.
     */
    private class NetworkThreadListen extends ThreadBase {
        private ServerSocket server;

        private DatagramSocket mDS = null;
        
        private boolean isOwner;
        public NetworkThreadListen(boolean isOwner) {
            super("NetworkThreadListen");
            this.isOwner = isOwner;
        }
        
        @Override
        public void handleRun() {
            if (!isOwner) {
                handleNotOwner();
            } else {
                handleOwner();
            }
        }
        
        @Override
        public void quit() {
            super.quit();
            if (mDS != null && !mDS.isClosed()) {
                mDS.close();
            }
        }
        
        /**
         * Receives on P2P_LISTENER_PORT the descriptions the owner's message thread sends, die
         * notices included; the owner's relays, repeated on each announcement, keep these entries
         * within ALIVE_PERIOD.
         */
        private void handleNotOwner() {
            DatagramSocket ds = null;
            byte data[] = new byte[256];
            try {
                ds = new DatagramSocket(null);
                mDS = ds;
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(P2P_LISTENER_PORT));
            } catch (SocketException e) {
                System.print("NetworkThreadListen(not owner): Exception, quit.");
                return;
            }

            while (!mQuit) {
                try {
                    DatagramPacket p = new DatagramPacket(data, data.length);
                    ds.receive(p);
                    String message = new String(p.getData(), 0, p.getLength());
                    DeviceDescription device = resolveData(message);
                    if (device == null) {
                        continue;
                    }
                    
                    boolean isDie = COMMAND_DIE.equals(resolveCommand(message));
                    updateAliveDevices(device, isDie);
                    
                    System.print("NetworkThreadListen(not owner): device received, device.name = " + device.name);
                } catch (SocketException e) {
                    System.printStackTrace(e);
                } catch (IOException e) {
                    System.printStackTrace(e);
                }
            }
        }
        
        /**
         * Receives non-owners' announcements on P2P_CONNECTOR_PORT and passes each one, with its
         * source address, to handleDeviceComing.
         */
        private void handleOwner() {
            DatagramSocket ds = null;
            byte data[] = new byte[256];
            
            try {
                ds = new DatagramSocket(null);
                mDS = ds;
                ds.setReuseAddress(true);
                ds.bind(new InetSocketAddress(P2P_CONNECTOR_PORT));
            } catch (SocketException e) {
                System.print("NetworkThreadListen(owner): Exception, quit.");
                return;
            }

            while (!mQuit) {
                try {
                    DatagramPacket p = new DatagramPacket(data, data.length);
                    ds.receive(p);
                    String message = new String(p.getData(), 0, p.getLength());
                    DeviceDescription device = resolveData(message);
                    if (device == null) {
                        continue;
                    }

                    boolean isDie = COMMAND_DIE.equals(resolveCommand(message));
                    String host = p.getAddress().getHostAddress();
                    System.print("NetworkThreadListen(owner): device received, device.name = " + device.name + ", ip = " + host);
                    handleDeviceComing(device, host, isDie);
                } catch (SocketException e) {
                    System.printStackTrace(e);
                } catch (IOException e) {
                    System.printStackTrace(e);
                }
            }
            
        }
        
        /**
         * Runs for each announcement, about once a second per client. It replaces the reported IP
         * with the packet's source address so relays go where the packet came from, records the
         * device, sends our own description back, then introduces it to every other known device
         * in both directions.
         */
        private void handleDeviceComing(DeviceDescription device, String host, boolean isDie) {
            if (device == null || host == null) {
                return;
            }
            
            System.print("device coming, name = " + device.name + ", photo = " + device.photo);
            device.ipAddress = host;
            updateAliveDevices(device, isDie);
            // Our own description is always sent as alive, even when the newcomer is leaving.
            sendDeviceDescription(mDevice, device, false);
            
            // Holding the lock keeps the list fixed while messages are queued; the message thread
            // later reads these same device objects.
            synchronized (mAliveDevices) {
                for (AliveDeviceItem aliveDevice : mAliveDevices) {
                    if (!aliveDevice.device.macAddress.equals(device.macAddress)) {
                        // e.g. with A and B known and C arriving, C's description goes to A and B
                        // and theirs go to C, each carrying C's die flag.
                        sendDeviceDescription(device, aliveDevice.device, isDie);
                        sendDeviceDescription(aliveDevice.device, device, isDie);
                    }
                }
            }
        }
        
        /**
         * Queues the send so the network call runs on the message thread; arg1 carries the die
         * flag as 1 or 0.
         */
        private void sendDeviceDescription(DeviceDescription sender, DeviceDescription receiver, boolean isDie) {
            MessageThread.SimpleMessage msg = MessageThread.SimpleMessage.obtainMessage(MSG_SEND_DEVICE, null);
            msg.arg1 = isDie ? 1 : 0;
            msg.obj1 = sender;
            msg.obj2 = receiver;
            mMainThread.enqueueMessage(msg);
        }
    }
    
    /**
     * Non-owner P2P announcer: sends mData to mServiceAddress:P2P_CONNECTOR_PORT once per INTERVAL
     * and a die message on quit; the owner learns this node's address from these packets.
     */
    private class NetworkThreadConnect extends ThreadBase {
        public NetworkThreadConnect() {
            super("NetworkThreadConnect");
        }
        
        @Override
        public void handleRun() {
            InetAddress ip;
            DatagramSocket ds;
            
            constructData();
            
            try {
                ip = InetAddress.getByName(mServiceAddress);
                ds = new DatagramSocket();
            } catch (Exception e) {
                System.print("NetworkThreadConnect: Exception, quit.");
                return;
            }
            
            while (!mQuit) {
                try {
                    DatagramPacket packet = new DatagramPacket(mData.getBytes(), mData.getBytes().length, ip, P2P_CONNECTOR_PORT);
                    ds.send(packet);
                    System.print("NetworkThreadConnect: device send, server address = " + mServiceAddress + ", tid = " + getId());
                } catch (Exception e) {
                    System.printStackTrace(e);
                }
                
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    System.printStackTrace(e);
                }
            }
            
            try {
                String data = constructData(mDevice, true);
                DatagramPacket packet = new DatagramPacket(data.getBytes(), data.getBytes().length, ip, P2P_CONNECTOR_PORT);
                ds.send(packet);
                System.print("NetworkThreadConnect: quit send, server address = " + mServiceAddress + ", tid = " + getId());
            } catch (Exception e) {
                System.printStackTrace(e);
            }
            
            ds.close();
        }
    }

    /**
     * Runs queued sends one at a time on its own thread, opening and closing a new socket for each
     * send.
     */
    private class MainThread extends MessageThread {

        @Override
        public void handleMessage(SimpleMessage msg) {
            switch (msg.what) {
            case MSG_SEND_DATAGRAM:
                // Answers a broadcast by sending our current mData to the sender's DatagramThread.
                String host = msg.data;
                try {
                    DatagramSocket ds = new DatagramSocket();
                    InetAddress ip = InetAddress.getByName(host);
                    DatagramPacket packet = new DatagramPacket(mData.getBytes(), mData.getBytes().length, ip, DATAGRAM_PORT);
                    ds.send(packet);
                    ds.close();
                } catch (Exception e) {
                    System.printStackTrace(e);
                }
                break;
                
            case MSG_SEND_DEVICE:
                // Sends 'about' as alive or die to the non-owner 'to' on P2P_LISTENER_PORT.
                DeviceDescription about = (DeviceDescription) msg.obj1;
                DeviceDescription to = (DeviceDescription) msg.obj2;
                boolean isDie = msg.arg1 == 1;
                
                // A null sender or receiver drops the message and returns before the
                // super.handleMessage call below.
                if (to == null || about == null) {
                    return;
                }
                
                String data = constructData(about, isDie);
                
                try {
                    InetAddress ip = InetAddress.getByName(to.ipAddress);
                    DatagramSocket ds = new DatagramSocket();
                    DatagramPacket packet = new DatagramPacket(data.getBytes(), data.getBytes().length, ip, P2P_LISTENER_PORT);
                    ds.send(packet);
                    ds.close();
                } catch (Exception e) {
                    System.printStackTrace(e);
                }
                break;
                
            case MSG_NOTIFY_CHANGED:
                // Queued by setListener so a newly set listener gets the current list.
                notifyConnectedDevicesChanged();
                break;
            }
            
            super.handleMessage(msg);
        }
    }
}
