/*
 * Shows a full-screen panel for one Wi-Fi Direct file transfer, first filled from the launching
 * intent's extras and then kept current by transfer callbacks. onCreate builds the views, copies
 * the extras into fields through updateDatas, draws them with updateViews, and binds to
 * WifiDirectService. The notification center reached through that binding is where this activity
 * registers as the listener for the current file id. Binding completes later, so onStart, onStop
 * and onNewIntent queue their register and unregister steps in mPendingRunnables while the center
 * is unknown, and onServiceConnected runs that queue in order. Listener callbacks store new state
 * and post updateViews through runOnUiThread.
 */
package com.android.wifidirect;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.wifidirect.notification.NotificationCenter;
import com.android.wifidirect.notification.NotificationTransfer;
import com.android.wifidirect.service.WifiDirectService;

import java.util.ArrayList;

public class TransferNotificationActivity extends Activity implements
        NotificationTransfer.ActionListener {

    public static final String ACTIVITY_ACTION = "com.android.settings.wifi.p2p.FileTransferNotification";
    private static final String TAG = "Notification";

    /**
     * Transfer id used as the key when registering with the notification center and when stopping
     * a transfer; onNewIntent replaces it.
     */
    private int mFileId;
    private int mTransferAction;
    private String mDataDeviceName;
    private int mFileCount;
    /**
     * Zero-based index of the file in progress within the three lists below; shown one-based in
     * the header.
     */
    private int mCurrent;
    /**
     * Parallel lists for name, type and size, indexed by mCurrent, with index 0 used when only one
     * file is sent.
     */
    private ArrayList<String> mDataFileName;
    private ArrayList<String> mDataFileType;
    private ArrayList<String> mDataFileSize;
    private String mTotalSize;
    /**
     * Percent from 0 to 100, made by truncating a 0 to 1 fraction times 100.
     */
    private int mProgress;
    private boolean mDone;
    private boolean mSuccess;

    private Button mHide;
    private Button mStop;
    private ProgressBar mProgressBar;
    private TextView mAction;
    private TextView mActionType;
    private TextView mFileName;
    private TextView mFileType;
    private TextView mPercent;

    private RelativeLayout mControlPanel;

    private Button mBtnDone;
    private LinearLayout mProgressPanel;
    private TextView mTextViewDone;

    /**
     * Passed to unRegisterActionListener when the activity stops; only the Done button clears it,
     * so Hide and other exits keep it true.
     */
    private boolean mShouldNotify;

    /**
     * Steps that need mNotificationManager, held until the service binds; guarded by its own lock
     * and cleared after one run in onServiceConnected.
     */
    private ArrayList<Runnable> mPendingRunnables = new ArrayList<Runnable>();

    private ServiceConnection mServiceConnection;
    private WifiDirectService mWifiDirectService;
    private NotificationCenter mNotificationManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();

        // The no-title feature has to be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wifi_p2p_file_transfer);
        // setupViews must run before updateViews, which writes into the view fields it fills.
        setupViews();
        updateDatas(data);
        updateViews();

        mShouldNotify = true;

        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to WifiDirectService.WifiDirectBinder, so this works only for
                // a binder of that type.
                mWifiDirectService = ((WifiDirectService.WifiDirectBinder) service).getService();
                mNotificationManager = mWifiDirectService.getNotificationManager();
                // run the actions queued while the service was not bound yet
                synchronized (mPendingRunnables) {
                    for (Runnable item : mPendingRunnables) {
                        item.run();
                    }
                    mPendingRunnables.clear();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // With both fields null again, later lifecycle calls go back to queuing until the
                // service reconnects.
                mWifiDirectService = null;
                mNotificationManager = null;
            }
        };

        Intent service = new Intent(TransferNotificationActivity.this, WifiDirectService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onDestroy undoes this bind.
        bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void setupViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // A maximum of 100 lets mProgress, already a percent, be passed to the bar unchanged.
        mProgressBar.setMax(100);
        mAction = (TextView) findViewById(R.id.tv_action_device_name);
        mFileName = (TextView) findViewById(R.id.tv_file_name);
        mFileType = (TextView) findViewById(R.id.tv_file_type_size);
        mActionType = (TextView) findViewById(R.id.tv_action_type);
        mPercent = (TextView) findViewById(R.id.tv_percent);
        mStop = (Button) findViewById(R.id.btn_stop);
        mHide = (Button) findViewById(R.id.btn_hide);

        mControlPanel = (RelativeLayout) findViewById(R.id.ll_control);

        mBtnDone = (Button) findViewById(R.id.btn_done);
        mProgressPanel = (LinearLayout) findViewById(R.id.ll_progress);
        mTextViewDone = (TextView) findViewById(R.id.tv_done);

        mStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // nothing to stop through until the service is bound
                if (mWifiDirectService == null) {
                    return;
                }
                // The stored action decides whether the send or the receive side is stopped for
                // mFileId.
                if (mTransferAction == NotificationTransfer.ACTION_SEND) {
                    mWifiDirectService.stopSendingFile(mFileId);
                } else {
                    mWifiDirectService.stopReceivingFile(mFileId);
                }
            }
        });
        mHide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hiding leaves mShouldNotify true, so onStop unregisters with notification still
                // requested.
                finish();
            }
        });
        mBtnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShouldNotify = false; // will not show if transfer is done.
                finish();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void updateDatas(Bundle data) {
        mFileId = data.getInt("file_id");
        mTransferAction = data.getInt("action");
        mDataDeviceName = data.getString("device_name");
        mFileCount = data.getInt("file_count");
        mCurrent = data.getInt("current");
        mDataFileName = data.getStringArrayList("file_name");
        mDataFileType = data.getStringArrayList("file_type");
        mDataFileSize = data.getStringArrayList("file_size");
        mTotalSize = data.getString("total_size");
        // Progress arrives as a fraction; for example 0.456f gives 45, since the cast truncates.
        mProgress = (int) (data.getFloat("progress") * 100);
        mDone = data.getBoolean("done");
        mSuccess = data.getBoolean("success");
    }

    /**
     * With several files, the current file's name is shown while running and a count summary once
     * done; for example mCurrent 1 of 3 shows the second name.
     */
    private String getFileName() {
        if (mFileCount > 1) {
            return !mDone ? mDataFileName.get(mCurrent)
                    : getString(R.string.wifi_p2p_dialog_incoming_multiname, mFileCount);
        } else {
            return mDataFileName.get(0);
        }
    }

    /**
     * Builds "type(size)" for the current file, or for the only file; with several files done it
     * shows the total size string instead.
     */
    private String getFileType() {

        if (mFileCount > 1) {
            return !mDone ? mDataFileType.get(mCurrent) + "("
                    + mDataFileSize.get(mCurrent) + ")"
                    : getString(R.string.wifi_p2p_dialog_incoming_multisize, mTotalSize);
        } else {
            return mDataFileType.get(0) + "(" + mDataFileSize.get(0) + ")";
        }
    }

    private void updateViews() {

        if (mTransferAction == NotificationTransfer.ACTION_SEND) {
            mAction.setText(getString(R.string.wifi_p2p_file_transfer_dialog_action_to) + " "
                    + "\"" + mDataDeviceName + "\"");
            if (mFileCount > 1) {
                // Shows the one-based position; mCurrent 0 with 3 files gives " (1 / 3)".
                mActionType.setText(getString(R.string.wifi_p2p_file_transfer_dialog_action_sending)
                        + " (" + (mCurrent + 1) + " / " + mFileCount + ")");
            } else {
                mActionType.setText(getString(R.string.wifi_p2p_file_transfer_dialog_action_sending));
            }
        } else {
            mAction.setText(getString(R.string.wifi_p2p_file_transfer_dialog_action_from) + " "
                    + "\"" + mDataDeviceName + "\"");
            if (mFileCount > 1) {
                mActionType
                        .setText(getString(R.string.wifi_p2p_file_transfer_dialog_action_receiving)
                                + " (" + (mCurrent + 1) + " / " + mFileCount + ")");
            } else {
                mActionType
                        .setText(getString(R.string.wifi_p2p_file_transfer_dialog_action_receiving));
            }
        }
        mFileName.setText(getFileName());
        mFileType.setText(getFileType());

        // When done, the stop and hide controls and the progress bar give way to the Done button
        // and a success or failure message.
        if (mDone) {
            mControlPanel.setVisibility(View.INVISIBLE);
            mBtnDone.setVisibility(View.VISIBLE);
            mProgressPanel.setVisibility(View.INVISIBLE);
            mTextViewDone.setVisibility(View.VISIBLE);

            if (mSuccess) {
                mTextViewDone.setText(getString(R.string.wifi_p2p_file_transfer_dialog_success));
            } else {
                mTextViewDone.setText(getString(R.string.wifi_p2p_file_transfer_dialog_fail));
            }
        } else {
            mControlPanel.setVisibility(View.VISIBLE);
            mBtnDone.setVisibility(View.INVISIBLE);
            mProgressPanel.setVisibility(View.VISIBLE);
            mTextViewDone.setVisibility(View.INVISIBLE);
            mProgressBar.setProgress(mProgress);
            mPercent.setText(mProgress + "%");
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // get data and update views
        LogUtil.i(TAG, "on new intent = " + intent);

        // The activity is reused for another transfer: the old file id is unregistered before
        // mFileId is overwritten, the new one is registered with the new extras, and the view is
        // redrawn. If the service is not bound yet, the same steps are queued.
        if (mNotificationManager == null) {
            synchronized (mPendingRunnables) {
                mPendingRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after binding, so it unregisters whatever mFileId holds at that
                        // time before taking the new id.
                        mNotificationManager.unRegisterActionListener(mFileId, true);
                        Bundle data = intent.getExtras();
                        mFileId = data.getInt("file_id");
                        mNotificationManager.registerActionListener(mFileId,
                                TransferNotificationActivity.this, data);

                        updateDatas(data);
                        updateViews();
                    }

                });
            }
        } else {
            mNotificationManager.unRegisterActionListener(mFileId, true);
            Bundle data = intent.getExtras();
            mFileId = data.getInt("file_id");
            mNotificationManager.registerActionListener(mFileId, this, data);

            updateDatas(data);
            updateViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this activity for mFileId each time it becomes visible, queuing the call while
        // no notification center is known.
        if (mNotificationManager == null) {
            LogUtil.i(TAG, "the service is unbound now, register later");
            synchronized (mPendingRunnables) {
                mPendingRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "register now.");
                        mNotificationManager.registerActionListener(mFileId,
                                TransferNotificationActivity.this, getIntent().getExtras());
                    }
                });
            }
        } else {
            mNotificationManager.registerActionListener(mFileId, this, getIntent().getExtras());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mNotificationManager == null) {
            LogUtil.i(TAG, "the service is unbound now, unregister later");
            synchronized (mPendingRunnables) {
                mPendingRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "unregister now.");
                        // mShouldNotify is read when the queued step runs, not when onStop was
                        // called.
                        mNotificationManager.unRegisterActionListener(mFileId, mShouldNotify);
                    }
                });
            }
        } else {
            mNotificationManager.unRegisterActionListener(mFileId, mShouldNotify);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the bind made in onCreate is undone, connected or not
        if (mServiceConnection != null) {
            try {
                // An unbind error is caught and logged, so destruction still completes.
                unbindService(mServiceConnection);
            } catch (RuntimeException e) {
                com.java.wifiquicktrans.System.printStackTrace(e);
            }
        }
    }

    /**
     * Start of a transfer needs no change here; the panel is already drawn from the extras.
     */
    @Override
    public void onStart(int action) {

    }

    @Override
    public void onEnd(boolean success) {
        // Marks the transfer finished, then redraws on the UI thread so the result panel appears.
        mDone = true;
        mSuccess = success;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    @Override
    public void onProgressChanged(int current, float progress) {
        mCurrent = current;
        // Same fraction-to-percent conversion as updateDatas; the redraw is posted to the UI
        // thread.
        mProgress = (int) (progress * 100);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }
}
