/*
 * Reports a file send or receive either to a registered ActionListener or, when none is
 * registered, as a status-bar notification that opens WifiDirectActivity focused on this
 * transfer's id. Callers set the action, the progress as a fraction, the current file index, and
 * done and success, then call sendNotification. Passing true marks the start, which can vibrate
 * for a receive and makes the listener get onStart. Registering a listener cancels the posted
 * notification, and unregistering can post it again. One Builder is kept across updates, so
 * settings from earlier calls carry over unless they are overwritten.
 */
package com.android.wifidirect.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.android.wifidirect.LogUtil;
import com.android.wifidirect.PreferenceSetting;
import com.android.wifidirect.R;
import com.android.wifidirect.WifiDirectActivity;

import java.text.DecimalFormat;

/**
 * for file send and file receive notification
 */
public class NotificationTransfer extends NotificationBase {
    
    public static final int ACTION_SEND = 0;
    public static final int ACTION_RECEIVE = 1;
    private static final int VIBRATE_DURATION = 200; //ms
    
    @Override
    public void sendNotification() {
        sendNotification(false);
    }
    
    /**
     * The vibration check comes before the listener check, so it fires even while a listener is
     * registered. With a listener, exactly one callback is made (onEnd when done, else onStart or
     * onProgressChanged) and nothing is posted.
     */
    public void sendNotification(boolean start) {
        if(mDone) {
            LogUtil.i("aa", "end. send notification, id = " + mID);
        }
        
        // check vibrate preference setting, when transfer start
        if (start && mAction == ACTION_RECEIVE && PreferenceSetting
                .checkVibrateStartReceive(mContext)) {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(VIBRATE_DURATION);
        }
        
        if (mListener != null) {
            if (mDone) {
                mListener.onEnd(mSuccess);
            } else {
                if (start) {
                    mListener.onStart(mAction);
                } else {
                    mListener.onProgressChanged(mCurrent, mProgress);
                }
            }
            
            return;
        }
        // Created lazily on the first posting and reused afterwards.
        if (mBuilder == null) {
            mBuilder = new NotificationBase.Builder(mContext);
        }
        // An action other than send or receive leaves whatever icon the builder already holds.
        if (mAction == ACTION_SEND) {
            mBuilder.setSmallIcon(mDone ? android.R.drawable.stat_sys_upload_done
                    : android.R.drawable.stat_sys_upload);
        } else if (mAction == ACTION_RECEIVE) {
            mBuilder.setSmallIcon(mDone ? android.R.drawable.stat_sys_download_done
                    : android.R.drawable.stat_sys_download);
        }
        // Ongoing while running, so the notification cannot be dismissed; once done it is no
        // longer ongoing, and auto-cancel removes it when tapped.
        mBuilder.setOngoing(!mDone);
        mBuilder.setContentTitle(resolveTitle());
        mBuilder.setAutoCancel(true);
        if (mDone) {
            mBuilder.setContentText(resolveText());
            mBuilder.setProgress(0, 0, false);
        } else {
            mBuilder.setContentText(resolveText());
            // The fraction is scaled to 1000 steps. For example, 0.257 fills 257 of 1000 and shows
            // "26%" as info. The bar is indeterminate only before anything has moved, that is, at
            // zero progress on the first file.
            mBuilder.setProgress(1000, (int) (mProgress * 1000),
                    mProgress == 0 && mCurrent == 0);
            mBuilder.setContentInfo(getFormatProgress(mProgress));
        }
        Intent intent = new Intent(mContext, WifiDirectActivity.class);
        intent.putExtra("notification", true);
        intent.putExtra("focusid", mID);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, (int) mID, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);
        
        mNotificationManager.notify((int) mID, mBuilder.getNotification());
            
    }

    public NotificationTransfer(long id, Context ctx, NotificationManager notificationManager) {
        super(id, ctx, notificationManager);
    }
    
    /**
     * Restores the "action", "progress", "done" and "success" keys that IntentBuilder writes.
     */
    public NotificationTransfer(long id, Context ctx, NotificationManager notificationManager,
            Bundle b) {
        super(id, ctx, notificationManager, b);
        mAction = b.getInt("action");
        mProgress = b.getFloat("progress");
        mDone = b.getBoolean("done");
        mSuccess = b.getBoolean("success");
        
    }
    
    public void setProgress(float progress) {
        mProgress = progress;
    }
    
    public void setDone(boolean done) {
        mDone = done;
    }
    
    public void setSuccess(boolean success) {
        mSuccess = success;
    }
    
    public void setStatus(int status) {
        mStatus = status;
    }
    
    public void setAction(int action) {
        mAction = action;
    }
    
    protected int mAction;
    protected int mStatus;
    protected float mProgress;
    protected boolean mDone;
    protected boolean mSuccess;
    private Builder mBuilder;
    private ActionListener mListener;
    
    /**
     * While running, the title is the sending or receiving label followed by the current file's
     * name, so mCurrent must be a valid index into mFileName. An unknown action gives an empty
     * title.
     */
    private String resolveTitle() {
        String msg = "";
        switch(mAction) {
        case ACTION_SEND:
            msg = mDone ? (mSuccess ? mContext.
                    getString(R.string.wifi_p2p_notification_send_success) : 
                        mContext.getString(R.string.wifi_p2p_notification_send_fail)) : 
                            mContext.getString(R.string.wifi_p2p_notification_sending_file) + mFileName.get(mCurrent);
            break;
        case ACTION_RECEIVE:
            msg = mDone ? (mSuccess ? mContext.
                    getString(R.string.wifi_p2p_notification_receive_success) : 
                        mContext.getString(R.string.wifi_p2p_notification_receive_fail)) : 
                            mContext.getString(R.string.wifi_p2p_notification_receiving_file) + mFileName.get(mCurrent);
            break;
        default:
            break;
            
        }
        return msg;
    }
    
    /**
     * For several files, the text shows a one-based position while running, for example "(2 / 5)"
     * when mCurrent is 1 of 5, and a count string when done. For a single file, it shows the name
     * when done and null while running, so makeRemoteViews writes no text then.
     */
    private String resolveText() {
        return mFileCount > 1 ?
                (mDone ? mContext.getString(R.string.wifi_p2p_notification_file_transfer_multiname,  mFileCount)
                : "(" + (mCurrent + 1) + " / " + mFileCount + ")") 
                : (mDone ? mFileName.get(0) : null);
    }
    
    /**
     * The listener must be non-null. It gets the current progress at once unless the transfer is
     * already done.
     */
    public void registerActionListener(ActionListener listener) {
        mListener = listener;
        mNotificationManager.cancel((int) mID);
        if (!mDone) {
            mListener.onProgressChanged(mCurrent, mProgress);
        }
    }

    /**
     * With notify true, this reposts the current state through sendNotification(false).
     */
    public void unRegisterActionListener(boolean notify) {
        mListener = null;
        if (notify) {
            sendNotification();
        }
    }
    
    public static interface ActionListener {
        void onEnd(boolean success);
        void onStart(int action);
        void onProgressChanged(int current, float progress);
    }

    /**
     * The "#" pattern rounds to a whole percent, for example 0.257 becomes "26%" and 1.0 becomes
     * "100%".
     */
    public String getFormatProgress(float progress) {
        DecimalFormat dt = new DecimalFormat("#");
        return dt.format(progress * 100) + "%";
    }
}
