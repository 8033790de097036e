/*
 * Shows an incoming-file request and lets the user accept or decline it, optionally remembering
 * the sender on an allow or block list. The request details come from the launching intent's
 * extras, and the answer goes to WifiDirectService, which is bound in onCreate. Notification calls
 * go through the service's notification manager. Calls made before the bind completes are queued
 * in mPendingRunnables and replayed in order once the service connects. While visible, the screen
 * hides the request's notification; when it stops without an answer, it reposts that notification
 * and finishes, so the notification becomes the way back.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.wifidirect.notification.NotificationCenter;
import com.android.wifidirect.notification.NotificationIncoming;
import com.android.wifidirect.service.WifiDirectService;

import java.util.ArrayList;
import java.util.Iterator;

public class FileIncomingActivity extends Activity {
    private static final String TAG = "Notification";
    public static final String ACTIVITY_ACTION = "com.android.settings.wifi.p2p.FileIncomingNotification";
    private WifiDirectService mWifiDirectService;
    private ServiceConnection mServiceConnection;
    private NotificationCenter mNotificationManager;
    /**
     * Actions that need mNotificationManager but arrived before the service connected;
     * onServiceConnected runs them in the order added and then empties the list.
     */
    private ArrayList<Runnable> mPendingRunnables = new ArrayList<Runnable>();
    /**
     * Closes the screen when the request it shows is cancelled elsewhere; clearing mNotice first
     * keeps onStop from reposting a notification for it. An intent without file_id reads as -1 and
     * matches only if mFileId is also -1.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            long fileId = intent.getLongExtra("file_id", -1);
            if (fileId == mFileId) {
                mNotice = false;
                finish();
            }
        }
    };
    
    private int mFileCount;
    private ArrayList<String> mFileName;
    private ArrayList<String> mFileSize;
    private String mDeviceName;
    private String mDeviceAddress;
    private String mTotalSize;
    /**
     * Id of the request on screen, used for the service reply and every notification call;
     * onNewIntent replaces it when another request takes over the screen.
     */
    private long mFileId;
    /**
     * True while the shown request is unanswered; onStop reposts the notification only while this
     * is set.
     */
    private boolean mNotice;
    
    private TextView mTextViewFileName;
    private TextView mTextViewFrom;
    private Button mDecline;
    private Button mAccept;
    private CheckBox mCheckBox;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi_p2p_file_incoming);
        
        Bundle data = getIntent().getExtras();
        mFileId = data.getLong("file_id");
        
        // setupViews must run before updateDatas, which writes into the text views that setupViews
        // looks up.
        setupViews(data);
        
        updateDatas(data);
        
        mNotice = true;
        
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mWifiDirectService = ((WifiDirectService.WifiDirectBinder) service).getService();
                mNotificationManager = mWifiDirectService.getNotificationManager();
                // Run the actions queued while the service was not yet bound
                synchronized (mPendingRunnables) {
                    Iterator<Runnable> iterator = mPendingRunnables.iterator();
                    while(iterator.hasNext()) {
                        Runnable item = iterator.next();
                        item.run();
                    }
                    mPendingRunnables.clear();
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Later calls queue up again rather than use a stale manager, and they are
                // replayed only when the service reconnects.
                mWifiDirectService = null;
                mNotificationManager = null;
            }
        };
        Intent service = new Intent(this, WifiDirectService.class);
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(NotificationIncoming.CANCEL_INCOMING);
        registerReceiver(mReceiver, filter );
    }
    
    private void setupViews(Bundle data) {
        mTextViewFileName = (TextView) findViewById(R.id.tv_filename);
        mTextViewFrom = (TextView) findViewById(R.id.tv_from);
        
        mDecline = (Button) findViewById(R.id.btn_decline);
        mAccept = (Button) findViewById(R.id.btn_accept);
        mCheckBox = (CheckBox) findViewById(R.id.ckb_remeber);
        
        mDecline.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A tap while the service is not bound is ignored; the request stays open.
                if (mWifiDirectService == null) {
                    return;
                }
                mWifiDirectService.rejectReceive(mFileId);
                // The sender goes on the block list only if the box is ticked, and the toast
                // appears only when addToBlackList reports success.
                if (mCheckBox.isChecked() && mWifiDirectService.addToBlackList(mDeviceAddress)) {
                    Toast.makeText(FileIncomingActivity.this, R.string.settings_blacklist_added, 1000).show();
                }
                // Cleared before finish so that onStop does not put the notification back for a
                // request that has been answered.
                mNotice = false;
                finish();
            }
        });
        
        
        mAccept.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (mWifiDirectService == null) {
                    return;
                }
                // Mirrors decline: the service accepts the request, then the sender is optionally
                // added to the allow list.
                mWifiDirectService.acceptReceive(mFileId);
                if (mCheckBox.isChecked() && mWifiDirectService.addToWhiteList(mDeviceAddress)) {
                    Toast.makeText(FileIncomingActivity.this, R.string.settings_whitelist_added, 1000).show();
                }
                mNotice = false;
                finish();
            }
        });
    }
    
    private void updateDatas(Bundle data) {
        mFileCount = data.getInt("file_count");
        mFileName = data.getStringArrayList("file_name");
        mFileSize = data.getStringArrayList("file_size");
        mDeviceName = data.getString("device_name");
        mDeviceAddress = data.getString("device_addr");
        mTotalSize = data.getString("total_size");
        
        String content = getString(R.string.wifi_p2p_dialog_incoming_content, getFileName(), getFileSize(), mDeviceName);
        
        // Shows either the single file name with its size in brackets, or the multi-file summary
        // with the total size.
        mTextViewFileName.setText(getFileName() + "(" + getFileSize() + ")");
        mTextViewFrom.setText("\"" + mDeviceName + "\"");
    }
    
    private String getFileName() {
        // With more than one file, the count fills the multi-name string, e.g. 3 files format it
        // with 3; a count of 1 or less takes the first name from the list.
        return mFileCount > 1 ? getString(R.string.wifi_p2p_dialog_incoming_multiname, mFileCount) : mFileName.get(0);
    }
    
    private String getFileSize() {
        // Mirrors getFileName: several files show the total_size extra, otherwise the first file's
        // own size.
        return mFileCount > 1 ? getString(R.string.wifi_p2p_dialog_incoming_multisize, mTotalSize) : mFileSize.get(0);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        LogUtil.i(TAG, "on new intent = " + intent);
        final Bundle data = intent.getExtras();
        // A true "new" flag means another request arrived while this one is shown; it gets its own
        // notification and the screen keeps the current request.
        boolean isNew = data.getBoolean("new");
        if (isNew) {
            if (mNotificationManager == null) {
                LogUtil.i(TAG, "the service is unbound now, notify later");
                mPendingRunnables.add(new Runnable() {
                    
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "notify now");
                        mNotificationManager.sendIncomingNotify(data.getLong("file_id"), data);
                    }
                });
            } else {
                mNotificationManager.sendIncomingNotify(data.getLong("file_id"), data);
            }
        } else {
            // Otherwise the new request takes over the screen: the current one goes back to a
            // notification under its old id and extras, then the id, text and intent switch to the
            // new request and its notification is hidden.
            if (mNotificationManager == null) {
                LogUtil.i(TAG, "the service is unbound now, notify later");
                mPendingRunnables.add(new Runnable() {
                    
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "notify now");
                        mNotificationManager.sendIncomingNotify(mFileId, getIntent().getExtras());
                        mFileId = data.getLong("file_id");
                        mNotificationManager.cancelIncomingNotify(mFileId, data);
                        updateDatas(data);
                        // later reposts and cancels go with the request now shown
                        setIntent(intent);
                    }
                });
            } else {
                // Order matters here: sendIncomingNotify must read mFileId and getIntent() before
                // both are replaced by the new request's values.
                mNotificationManager.sendIncomingNotify(mFileId, getIntent().getExtras());
                mFileId = data.getLong("file_id");
                mNotificationManager.cancelIncomingNotify(mFileId, data);
                updateDatas(data);
                setIntent(intent);
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Hides the shown request's notification while the screen is visible; onStop puts it back
        // if the request is still unanswered.
        if (mNotificationManager == null) {
            LogUtil.i(TAG, "the service is unbound now, cancel later");
            mPendingRunnables.add(new Runnable() {
                
                @Override
                public void run() {
                    LogUtil.i(TAG, "cancel now");
                    mNotificationManager.cancelIncomingNotify(mFileId, getIntent().getExtras());
                }
            });
        } else {
            mNotificationManager.cancelIncomingNotify(mFileId, getIntent().getExtras());
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (mNotice) {
            if (mNotificationManager == null) {
                LogUtil.i(TAG, "the service is unbound now, notify later");
                mPendingRunnables.add(new Runnable() {
                    
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "send now");
                        mNotificationManager.sendIncomingNotify(mFileId, getIntent().getExtras());
                    }
                });
            } else {
                mNotificationManager.sendIncomingNotify(mFileId, getIntent().getExtras());
            }
        }
        // The screen never stays in the background; an unanswered request lives on only as the
        // notification posted above.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the bind made in onCreate, connected or not; an exception while unbinding is
        // logged and ignored.
        if (mServiceConnection != null) {
            try {
                unbindService(mServiceConnection);
            } catch (RuntimeException e) {
                com.java.wifiquicktrans.System.printStackTrace(e);
            }
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
    }
}
