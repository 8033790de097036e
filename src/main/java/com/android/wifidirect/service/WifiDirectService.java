/*
 * Runs as an Android service that keeps one Wi-Fi connectivity object alive, either P2P or legacy
 * as chosen from preferences, and acts on its connect and disconnect events. On connect it binds
 * the file transfer service, builds a description of this device from the profile and the
 * connection info, starts peer discovery with that description and takes a multicast lock.
 * Discovery results replace mConnectionDevices, which the lookup methods read under the list's own
 * monitor. Each change is filtered against black and white lists cached from HistoryProvider and
 * reported to the single registered callback. Disconnect undoes these steps in turn, and clients
 * reach the service through the binder from onBind to send, stop, accept or reject transfers.
 */
package com.android.wifidirect.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;

import com.android.wifidirect.HistoryProvider;
import com.android.wifidirect.HistoryProvider.UserInfo;
import com.android.wifidirect.LogUtil;
import com.android.wifidirect.PreferenceSetting;
import com.android.wifidirect.ProfileManager;
import com.android.wifidirect.ProfileManager.OnProfileChangedListener;
import com.android.wifidirect.connectivity.ConnectionInfo;
import com.android.wifidirect.connectivity.Connectivity;
import com.android.wifidirect.connectivity.Connectivity.ConnectivityListener;
import com.android.wifidirect.connectivity.Device;
import com.android.wifidirect.notification.NotificationCenter;
import com.android.wifidirect.service.FileTransferService.FileTransferBinder;
import com.java.wifiquicktrans.DeviceDescription;
import com.java.wifiquicktrans.DiscoverService;
import com.java.wifiquicktrans.DiscoverService.OnConnectedDevicesChangedListener;

import java.util.ArrayList;
import java.util.Collection;

public class WifiDirectService extends Service implements ConnectivityListener {

  private static final String TAG = "WifiDirectService";

  /**
   * Message code that makes mHandler run onConnectedDevicesChanged; registerCallBack and the list
   * observer post it instead of calling it directly.
   */
  private static final int MSG_CONNECTED_DEVICES_CHANGED = 1001;

  /**
   * Alternating wait and vibrate durations in milliseconds, starting with a wait; it is played
   * once because vibrate is given repeat index -1.
   */
  private static final long[] VIBRATE_PATTERN = { 100, 100, 100, 80 };

  private Connectivity mConnectivity;

  private DeviceDescription mDeviceDescription;

  /**
   * Last device info reported by the connectivity; handleDeviceConnected reads its address, so it
   * must have arrived before a connection is handled.
   */
  private Device mThisDevice;

  /**
   * Set on connect and cleared on disconnect, both under this; sendFile refuses to send while it
   * is null.
   */
  private ConnectionInfo mConnectionInfo;

  /**
   * Non-null only between onServiceConnected and the next disconnect or unbind; the forwarding
   * methods test it before use.
   */
  private FileTransferBinder mFileTransferService;

  private ServiceConnection mServiceConnection;

  /**
   * Result of the last bindService; while true an unbindService is still owed, in
   * onDeviceDisconnected or onDestroy.
   */
  private boolean mTransferServiceBound;

  private NotificationCenter mFileTransferNotification;

  /**
   * Peers reported by discovery, replaced as a whole on every report; every read and write
   * synchronizes on the list itself because the discovery listener and the handler both use it.
   */
  private ArrayList<DeviceDescription> mConnectionDevices = new ArrayList<DeviceDescription>();

  private WifiDirectCallBack mCallBack;

  private PowerManager mPowerManager;
  private PowerManager.WakeLock mWakeLock;

  private ProfileManager mProfileManager;

  private OnProfileChangedListener mProfileChangedListener;

  private DiscoverService mDiscoverService;

  /**
   * Cached copy of the blocked entries, refilled only by loadData and read without a lock.
   */
  private ArrayList<UserInfo> mBlackList;

  private ArrayList<UserInfo> mWhiteList;

  private ContentObserver mContentObserver;

  /**
   * Size of the previously reported peer list, so vibration happens only when the count grows.
   */
  private int mLastCount;

  /**
   * Created lazily on the first connection and reused for later ones.
   */
  private WifiManager.MulticastLock mMulticastLock;

  /**
   * Binder handed out by onBind; a client casts the IBinder to it and calls getService to reach
   * the service object.
   */
  public abstract class WifiDirectBinder extends Binder {
    public abstract WifiDirectService getService();
  }

  /**
   * Receives transfer-service availability and the filtered list of connected peers, from which
   * blocked devices are already removed.
   */
  public static interface WifiDirectCallBack {
    /**
     * Called when file transfer service becomes available or unavailable.
     */
    public void onFileTransferAvailable(boolean available);

    public void onConnectedDevicesChanged(Collection<Device> peers);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder object, but every one returns this same service instance.
    return new WifiDirectBinder() {
      @Override
      public WifiDirectService getService() {
        return WifiDirectService.this;
      }
    };
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // If the chosen connectivity is null the service stops itself and onDestroy skips all
    // teardown.
    mConnectivity = PreferenceSetting.isP2pMode(this)
        ? Connectivity.getP2pConnectivity(this)
        : Connectivity.getLegacyConnectivity(this);
    if (mConnectivity == null) {
      // can't get connectivity, shutdown
      stopSelf();
    } else {
      // Initialise, attach this listener, then resume the receiver, so no event can arrive before
      // a listener is set.
      mConnectivity.initial();
      mConnectivity.setConnectivityListener(this);
      mConnectivity.resumeReceiver();
      LogUtil.i(TAG, "Wifi p2p service started!");
      // binding file transfer service.
      mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          // The cast requires FileTransferService to return this binder type; the notification
          // center is registered as both its listener and its callback.
          mFileTransferService = (FileTransferBinder) service;
          // mFileTransferNotification is assigned below, but binding only starts in
          // onDeviceConnected, so it is set by the time this runs.
          mFileTransferService.registerListenerAndCallback(mFileTransferNotification,
              mFileTransferNotification);
          if (mCallBack != null) {
            mCallBack.onFileTransferAvailable(true);
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          mFileTransferService = null;
          if (mCallBack != null) {
            mCallBack.onFileTransferAvailable(false);
          }
        }
      };

      // Notification center receives this service both as context and as service.
      mFileTransferNotification = new NotificationCenter(this, this);

      mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // Partial wake lock keeps the CPU on with the screen off; it is not acquired here, and
      // onDeviceDisconnected releases it only if held.
      mWakeLock = mPowerManager
              .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());

      mProfileManager = ProfileManager.getProfileManager(getApplicationContext());
      // Pushes profile name or portrait changes into the published description and hands it to
      // discovery again; before the first connection there is no description, so nothing happens.
      mProfileChangedListener = new OnProfileChangedListener() {

        @Override
        public void onUserPortraitChanged() {
          if (mDeviceDescription != null) {
            mDeviceDescription.photo = mProfileManager.getUserPortrait();
            if (mDiscoverService != null) {
              mDiscoverService.setDeviceDescription(mDeviceDescription);
            }
          }
        }

        @Override
        public void onUserNameChanged() {
          if (mDeviceDescription != null) {
            mDeviceDescription.name = mProfileManager.getUserName();
            if (mDiscoverService != null) {
              mDiscoverService.setDeviceDescription(mDeviceDescription);
            }
          }
        }
      };
      mProfileManager.addProfileChangedListener(mProfileChangedListener);

      // Both lists must exist before loadData clears and fills them.
      mBlackList = new ArrayList<UserInfo>();
      mWhiteList = new ArrayList<UserInfo>();
      loadData();

      // Runs on mHandler, so the reload and the queued peer report happen on the handler's thread
      // and blocking changes show up in the next report.
      mContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
          LogUtil.i(TAG, "white && black list changed");
          loadData();
          mHandler.sendEmptyMessage(MSG_CONNECTED_DEVICES_CHANGED);
          super.onChange(selfChange);
        }

        @Override
        public boolean deliverSelfNotifications() {
          return super.deliverSelfNotifications();
        }
      };

      // Removed again in onDestroy.
      HistoryProvider.registerListContentObserver(this, mContentObserver);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Without connectivity onCreate stopped the service before setting anything up.
    if (mConnectivity == null) {
      return;
    }
    // Stops connectivity events before the rest of the state is torn down.
    mConnectivity.pauseReceiver();
    // Unbinds while a bind is made, connected or not; a failing unbind is logged and ignored
    // so the rest of the shutdown still runs.
    if (mTransferServiceBound) {
      try {
        unbindService(mServiceConnection);
      } catch (RuntimeException e) {
        com.java.wifiquicktrans.System.printStackTrace(e);
      }
    }
    if (mFileTransferNotification != null) {
      mFileTransferNotification.cancelNotifyAppBackgroundRunning();
      // Cleared so getNotificationManager returns null after destruction.
      mFileTransferNotification = null;
    }

    if (mDiscoverService != null && mDiscoverService.isRunning()) {
      // Discovery is stopped and dropped only when it is still running.
      mDiscoverService.stop();
      mDiscoverService = null;
    }

    if (mMulticastLock != null && mMulticastLock.isHeld()) {
      mMulticastLock.release();
    }

    // Detaches from the profile and list sources registered in onCreate.
    mProfileManager.removeProfileChangedListener(mProfileChangedListener);

    HistoryProvider.unRegisterContentObserver(this, mContentObserver);

    LogUtil.i(TAG, "Wifi p2p service destroyed!");
  }

  @Override
  public void onP2pStateChanged(int state) {
    // do nothing;

  }

  @Override
  public void onPeersAvailable(Collection<Device> peers) {
    // do nothing;
  }

  @Override
  public void onP2pThisDeviceChanged(Device thisDevice) {
    // Only stored; it is read when building the description and when deciding whether to vibrate.
    mThisDevice = thisDevice;
  }

  @Override
  public void onDeviceConnected(ConnectionInfo info) {
    LogUtil.d(TAG, "Device is connected! ");
    Intent intent = new Intent();
    intent.setClass(this, FileTransferService.class);
    // Binds again on every connect event; BIND_AUTO_CREATE starts the transfer service if needed
    // and onServiceConnected arrives later, asynchronously.
    mTransferServiceBound = bindService(intent, mServiceConnection, Service.BIND_AUTO_CREATE);
    // Storing the info and building the description share one lock, so a concurrent disconnect
    // cannot null the info halfway.
    synchronized (this) {
      mConnectionInfo = info;
      handleDeviceConnected();
    }
  }

  private void handleDeviceConnected() {
    if (mDeviceDescription == null) {
      mDeviceDescription = new DeviceDescription();
    }
    // An unknown address is published as an empty string rather than null.
    mDeviceDescription.macAddress = mThisDevice.deviceAddress != null ? mThisDevice.deviceAddress : "";
    mDeviceDescription.name = mProfileManager.getUserName();
    mDeviceDescription.photo = mProfileManager.getUserPortrait();
    mDeviceDescription.isOwner = mConnectionInfo.isGroupOwner;
    mDeviceDescription.isAp = mConnectionInfo.isAp;
    // Assumes the connection info carries a local address.
    mDeviceDescription.ipAddress = mConnectionInfo.localAddress.getHostAddress();
    mDeviceDescription.netMask = mConnectionInfo.netMask;

    // Discovery starts once per connection and needs the group owner address as its target host; a
    // repeated connect event only refreshes the description fields.
    if (mDiscoverService == null && mConnectionInfo.groupOwnerAddress != null) {
      // Starts from an empty list so the callback sees no stale peers from an earlier connection;
      // it is reported before discovery starts, so it never follows a peer discovery found.
      synchronized (mConnectionDevices) {
        mConnectionDevices.clear();
      }
      onConnectedDevicesChanged();
      mDiscoverService = new DiscoverService(mDeviceDescription, mConnectivity.isP2pMode(),
          mConnectionInfo.groupOwnerAddress.getHostAddress());
      mDiscoverService.start();

      mDiscoverService.setListener(new OnConnectedDevicesChangedListener() {

        @Override
        public void onConnectedDevicesChanged(Collection<DeviceDescription> devices) {
          // Replaces, rather than merges, the peer list with each discovery report.
          synchronized (mConnectionDevices) {
            mConnectionDevices.clear();
            mConnectionDevices.addAll(devices);
          }
          WifiDirectService.this.onConnectedDevicesChanged();
        }
      });
    }

    /* acquire a multicast lock so that multicast packets are received; held until disconnected */
    if (mMulticastLock == null) {
      WifiManager wm = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
      // The string is only the lock's tag.
      mMulticastLock = wm.createMulticastLock("mydebuginfo");
    }
    // Acquired only when not already held, so repeated connect events do not stack holds on this
    // reference-counted lock.
    if (!mMulticastLock.isHeld()) {
      mMulticastLock.acquire();
    }
  }

  @Override
  public void onDeviceDisconnected() {
    LogUtil.d(TAG, "Device is disconnected! ");
    synchronized (this) {
      // From here sendFile refuses to send.
      mConnectionInfo = null;
    }
    // An unbind brings no onServiceDisconnected, so the binder is dropped and the callback told here.
    if (mTransferServiceBound) {
      // Cleared before unbinding so onDestroy does not unbind a second time.
      mTransferServiceBound = false;
      try {
        unbindService(mServiceConnection);
      } catch (RuntimeException e) {
        com.java.wifiquicktrans.System.printStackTrace(e);
      }
      // Unbinding brings no onServiceDisconnected, so the binder is dropped and the callback is
      // told here.
      mFileTransferService = null;
      if (mCallBack != null) {
        mCallBack.onFileTransferAvailable(false);
      }
    }
    if (mDiscoverService != null && mDiscoverService.isRunning()) {
      mDiscoverService.stop();
      // Dropped so the next connection starts a fresh discovery.
      mDiscoverService = null;
    }

    synchronized (mConnectionDevices) {
      mConnectionDevices.clear();
    }
    // Reports an empty list, which also resets mLastCount to 0 so the next peer to join can
    // vibrate again.
    onConnectedDevicesChanged();
    
    if (mWakeLock.isHeld()) {
        mWakeLock.release();
    }
    if (mMulticastLock != null && mMulticastLock.isHeld()) {
      mMulticastLock.release();
    }
  }

  // switch p2p mode: MODE_LEGACY or MODE_P2P
  public void switchP2pMode(int mode) {
    // Detaches the old connectivity before the disconnect teardown so it cannot deliver events
    // during the switch.
    mConnectivity.pauseReceiver();
    mConnectivity.setConnectivityListener(null);

    // Runs the full disconnect path even when nothing is connected; each step checks its own state
    // first.
    onDeviceDisconnected();

    // Any other value keeps the current connectivity but still reinitialises it and attaches it
    // again.
    if (mode == Connectivity.MODE_LEGACY) {
      mConnectivity = Connectivity.getLegacyConnectivity(this);
    } else if (mode == Connectivity.MODE_P2P) {
      mConnectivity = Connectivity.getP2pConnectivity(this);
    }
    mConnectivity.initial();
    mConnectivity.setConnectivityListener(this);
    mConnectivity.resumeReceiver();
  }

  /**
   * Send file
   * 
   * @param fileUri the file uri
   * @param filenames the file names
   * @param deviceAddress the destination device mac address
   * @return true if sending request to send file has been sent to
   *         {@code FileTransferService} and {@code FileTransferService}
   *         normally will start send this file, false otherwise.
   */
  public boolean sendFile(Uri[] fileUri, String[] filenames, String deviceAddress) {
    return sendFile(fileUri, filenames, deviceAddress, -1L);
  }

  /**
   * Returns true only when the transfer service is bound, a connection exists and the MAC maps to
   * a discovered IP; for example, a MAC absent from mConnectionDevices gives a null IP and false.
   */
  public boolean sendFile(Uri[] fileUri, String[] filenames, String deviceAddress, long batchid) {
    boolean result = false;
    if (mFileTransferService != null) {
      if (mConnectionInfo != null) {
        String deviceIp = getDeviceIpForMac(deviceAddress);
        if (deviceIp != null) {
          mFileTransferService.sendFile(fileUri, filenames, deviceIp, batchid);
          result = true;
        } else {
          LogUtil.i(TAG, "no ip found matching device address.");
        }
      } else {
        LogUtil.i(TAG, "mConnectionInfo is null, may be disconnected.");
      }
    } else {
      LogUtil.i(TAG, "file transfer service is nubound now");
    }
    return result;
  }

  /**
   * Replaces any earlier callback and calls it at once, so it must not be null; the queued message
   * then delivers the current peer list.
   */
  public void registerCallBack(WifiDirectCallBack callback) {
    mCallBack = callback;
    LogUtil.i(TAG, "register callback = " + callback);
    if (mFileTransferService != null) {
      mCallBack.onFileTransferAvailable(true);
    } else {
      mCallBack.onFileTransferAvailable(false);
    }
    mHandler.sendEmptyMessage(MSG_CONNECTED_DEVICES_CHANGED);
  }

  /**
   * Without a transfer service the send notification is ended here so the user still sees the send
   * stop.
   */
  public void stopSendingFile(long fileid) {
    if (mFileTransferService == null) {
      // With no transfer service the notification is ended directly so the user still sees the
      // send stop.
      mFileTransferNotification.onEndSending(fileid, NotificationCenter.SEND_STATUS_THIS_STOPPED);
    } else {
      mFileTransferService.stopSendingFile(fileid);
    }
  }

  public void stopReceivingFile(long fileid) {

    if (mFileTransferService == null) {
      // Ends the notification directly when there is no transfer service to stop the receive.
      mFileTransferNotification.onEndReceiving(fileid, NotificationCenter.RECE_STATUS_THIS_STOPPED);
    } else {
      mFileTransferService.stopReceivingFile(fileid);
    }
  }

  /**
   * Both accept and reject are silently dropped when no transfer service is bound.
   */
  public void rejectReceive(long fileid) {
    if (mFileTransferService != null) {
      mFileTransferService.rejectReceive(fileid);
    }
  }

  public void acceptReceive(long fileid) {
    if (mFileTransferService != null) {
      mFileTransferService.acceptReceive(fileid);
    }

  }

  // may return null once the service has been destroyed.
  public NotificationCenter getNotificationManager() {
    return mFileTransferNotification;
  }

  /**
   * These use the notification center, so they are only valid after a successful onCreate and
   * before onDestroy.
   */
  public void notifyAppBackgroundRunning() {
    mFileTransferNotification.notifyAppBackgroundRunning();
  }

  public void cancelNotifyAppBackgroundRunning() {
    mFileTransferNotification.cancelNotifyAppBackgroundRunning();
  }

  /**
   * Only a device in the current discovered list can be blocked; an unknown or null MAC returns
   * false. The cached lists change only when loadData runs.
   */
  public boolean addToBlackList(String macAddr) {
    boolean retVal = false;
    if (macAddr != null) {
      DeviceDescription device = null;
      synchronized (mConnectionDevices) {
        for (DeviceDescription dev : mConnectionDevices) {
          if (macAddr.equals(dev.macAddress)) {
            device = dev;
            break;
          }
        }
      }
      if (device != null) {
        UserInfo userInfo = new UserInfo();
        userInfo.macAddress = device.macAddress;
        userInfo.userName = device.name;
        userInfo.userPhoto = device.photo;
        userInfo.isBlocked = true;
        HistoryProvider.insert(this, userInfo);
        retVal = true;
      }
    }
    return retVal;
  }

  /**
   * Same lookup as addToBlackList, but stores the entry with isBlocked false.
   */
  public boolean addToWhiteList(String macAddr) {
    boolean retVal = false;
    if (macAddr != null) {
      DeviceDescription device = null;
      synchronized (mConnectionDevices) {
        for (DeviceDescription dev : mConnectionDevices) {
          if (macAddr.equals(dev.macAddress)) {
            device = dev;
            break;
          }
        }
      }
      if (device != null) {
        UserInfo userInfo = new UserInfo();
        userInfo.macAddress = device.macAddress;
        userInfo.userName = device.name;
        userInfo.userPhoto = device.photo;
        userInfo.isBlocked = false;
        HistoryProvider.insert(this, userInfo);
        retVal = true;
      }
    }
    return retVal;
  }

  /**
   * Returns an empty string when no peer has the IP, unlike the MAC lookups, which return null.
   */
  public String getDeviceNameForIp(String ipAddr) {
    String retName = "";
    if (ipAddr != null) {
      synchronized (mConnectionDevices) {
        for (DeviceDescription device : mConnectionDevices) {
          if (ipAddr.equals(device.ipAddress)) {
            retName = device.name;
            break;
          }
        }
      }
    }
    return retName;
  }

  /**
   * Returns 0 when no peer has the IP.
   */
  public int getPhotoForIp(String ipAddr) {
    int photo = 0;
    if (ipAddr != null) {
      synchronized (mConnectionDevices) {
        for (DeviceDescription device : mConnectionDevices) {
          if (ipAddr.equals(device.ipAddress)) {
            photo = device.photo;
            break;
          }
        }
      }
    }
    return photo;
  }
  
  public int getMyPhoto() {
    return mProfileManager.getUserPortrait();
  }

  /**
   * First match wins; null when the MAC is unknown or null.
   */
  public String getDeviceIpForMac(String macAddr) {
    String retVal = null;
    if (macAddr != null) {
      synchronized (mConnectionDevices) {
        for (DeviceDescription device : mConnectionDevices) {
          if (macAddr.equals(device.macAddress)) {
            retVal = device.ipAddress;
            break;
          }
        }
      }
    }
    return retVal;
  }

  public String getDeviceMacForIp(String ipAddr) {
    String retVal = null;
    if (ipAddr != null) {
      synchronized (mConnectionDevices) {
        for (DeviceDescription device : mConnectionDevices) {
          if (ipAddr.equals(device.ipAddress)) {
            retVal = device.macAddress;
            break;
          }
        }
      }
    }
    return retVal;
  }

  // two mac addresses match if equal or equal after their first ':'
  private boolean isSameMac(String mac1, String mac2) {
    if (mac1 != null && mac2 != null) {
      if (mac1.equals(mac2)) {
        return true;
      }
      int split1 = mac1.indexOf(":");
      int split2 = mac2.indexOf(":");
      String sub1 = mac1.substring(split1 + 1);
      String sub2 = mac2.substring(split2 + 1);
      return sub1.equals(sub2);
    } else {
      return false;
    }
  }

  /**
   * The IP is first resolved through the discovered peers, so an IP not currently discovered
   * returns false even if its device is blocked.
   */
  public boolean isInBlackListForIp(String ipAddr) {
    boolean retVal = false;
    String macAddr = getDeviceMacForIp(ipAddr);
    if (macAddr != null) {
      for (UserInfo info : mBlackList) {
        if (isSameMac(info.macAddress, macAddr)) {
          return true;
        }
      }
    }
    return retVal;
  }

  public boolean isInWhiteListForIp(String ipAddr) {
    boolean retVal = false;
    String macAddr = getDeviceMacForIp(ipAddr);
    if (macAddr != null) {
      for (UserInfo info : mWhiteList) {
        if (isSameMac(info.macAddress, macAddr)) {
          return true;
        }
      }
    }
    return retVal;
  }

  /**
   * Returns the stored entry so the caller can compare it with fresh peer data.
   */
  private UserInfo isInBlackListForMac(String macAddr) {
    if (macAddr != null) {
      for (UserInfo info : mBlackList) {
        if (isSameMac(info.macAddress, macAddr)) {
          return info;
        }
      }
    }
    return null;
  }

  private UserInfo isInWhiteListForMac(String macAddr) {
    if (macAddr != null) {
      for (UserInfo info : mWhiteList) {
        if (isSameMac(info.macAddress, macAddr)) {
          return info;
        }
      }
    }
    return null;
  }

  /**
   * A device counts as alive only while its IP is in the current discovered list.
   */
  public boolean isDeviceAlive(String ipAddr) {
    return getDeviceMacForIp(ipAddr) != null;
  }

  public boolean isFileTransferOnGoing() {
    return mFileTransferNotification.isFileTransferOnGoing();
  }

  /**
   * Each list is cleared before reloading, so entries removed from the provider disappear.
   */
  private void loadData() {
    mBlackList.clear();
    HistoryProvider.loadBlackList(this, mBlackList);
    mWhiteList.clear();
    HistoryProvider.loadWhiteList(this, mWhiteList);
  }

  /**
   * Created without a looper argument, so it uses the looper of the thread that constructs the
   * service.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_CONNECTED_DEVICES_CHANGED: {
          onConnectedDevicesChanged();
          break;
        }

        default:
          break;
      }
    }
  };

  /**
   * Builds the Device list under the peer-list lock and calls the callback while still holding it;
   * blocked peers are left out and do not count toward vibration.
   */
  private void onConnectedDevicesChanged() {
    synchronized (mConnectionDevices) {
      ArrayList<Device> peers = new ArrayList<Device>();
      LogUtil.i(TAG, "onConnectedDevicesChanged, size = " +
              mConnectionDevices.size());
      for (DeviceDescription dd : mConnectionDevices) {
        UserInfo info = isInBlackListForMac(dd.macAddress);
        if (info != null) {
          UserInfo newInfo = new UserInfo();
          newInfo.macAddress = info.macAddress;
          newInfo.userName = dd.name;
          newInfo.userPhoto = dd.photo;
          newInfo.isBlocked = true; // black
          // The provider is updated only when the stored name or photo differs from what the peer
          // now advertises.
          if (info.differ(newInfo)) {
            HistoryProvider.update(this, newInfo);
          }
          LogUtil.i(TAG, "onConnectedDevicesChanged, in black list = " +
                  dd.name);
          continue;
        } else {
          info = isInWhiteListForMac(dd.macAddress);
          if (info != null) {
            UserInfo newInfo = new UserInfo();
            newInfo.macAddress = info.macAddress;
            newInfo.userName = dd.name;
            newInfo.userPhoto = dd.photo;
            newInfo.isBlocked = false; // white
            if (info.differ(newInfo)) {
              HistoryProvider.update(this, newInfo);
            }
          }
        }
        Device peer = new Device();
        peer.deviceAddress = dd.macAddress;
        peer.deviceName = dd.name;
        peer.status = Device.CONNECTED;
        peer.photo = dd.photo;
        peer.isGroupOwner = dd.isOwner;
        peers.add(peer);
      }
      if (mCallBack != null) {
        mCallBack.onConnectedDevicesChanged(peers);
      } else {
        LogUtil.i(TAG, "callback is null");
      }
      int count = peers.size();
      // Vibrates only when the count grew, this device has created the group and the preference is
      // on; for example, going from 1 to 2 peers vibrates, while going from 2 to 1 does not.
      if (count > mLastCount && mThisDevice != null && mThisDevice.status == Device.GROUP_CREATED
          && PreferenceSetting.checkVibrateUserJoin(this)) {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(VIBRATE_PATTERN, -1);
      }
      mLastCount = count;
    }
  }
}
