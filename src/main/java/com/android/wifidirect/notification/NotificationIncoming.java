/*
 * Announces an incoming file offer by packing its details into an intent for FileIncomingActivity.
 * It then either starts that activity at once or posts an ongoing notification that opens it when
 * tapped. mFirst limits the ticker and the sound to the first posting of an object made with the
 * three-argument constructor. cancelIncoming removes the notification and broadcasts
 * CANCEL_INCOMING with this offer's id.
 */
package com.android.wifidirect.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.android.wifidirect.FileIncomingActivity;
import com.android.wifidirect.PreferenceSetting;
import com.android.wifidirect.R;

/**
 * for incoming request notification
 */
public class NotificationIncoming extends NotificationBase {
    public static final String CANCEL_INCOMING = "cancel_incoming";
    private boolean mFirst;
    private boolean mIsNew;
    /**
     * One-shot flag: it is cleared after the activity starts, so the next sendNotification posts a
     * notification instead.
     */
    private boolean startActivityRightNow;
    
    public NotificationIncoming(long id, Context ctx, NotificationManager notificationManager) {
        super(id, ctx, notificationManager);
        mFirst = true;
    }
    
    /**
     * mFirst stays false on this path, so an offer restored from a Bundle never shows the ticker
     * or plays the sound.
     */
    public NotificationIncoming(long id, Context ctx, NotificationManager notificationManager,
            Bundle b) {
        super(id, ctx, notificationManager, b);
        mIsNew = b.getBoolean("new");
    }
    
    public void setStartRightNow(boolean b) {
        startActivityRightNow = b;
    }
    
    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }
    
    @Override
    public void sendNotification() {
        
        // The extras use the keys the Bundle constructors read back, so an equivalent object can
        // be rebuilt from this intent's extras.
        Intent intent = new Intent(mContext, FileIncomingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("file_id", mID);
        intent.putExtra("device_name", mDeviceName);
        intent.putExtra("device_addr", mDeviceAddress);
        intent.putExtra("file_count", mFileCount);
        intent.putStringArrayListExtra("file_name", mFileName);
        intent.putStringArrayListExtra("file_size", mFileSize);
        intent.putStringArrayListExtra("file_type", mFileType);
        intent.putExtra("total_size", mTotalSize);
        intent.putExtra("new", mIsNew);
        
        if (startActivityRightNow) { // show activity right now
            mContext.startActivity(intent);
            startActivityRightNow = false;
            
        } else {
            // Using the id as request code with FLAG_UPDATE_CURRENT gives each offer its own
            // PendingIntent, and each repost refreshes its extras.
            PendingIntent pIntent = PendingIntent.getActivity(mContext, (int) mID, intent, 
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Builder builder = new Builder(mContext);
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setOngoing(true);
            builder.setContentTitle(mContext
                    .getString(R.string.wifi_p2p_notification_incoming_file));
            builder.setContentIntent(pIntent);
            builder.setContentText(resolveText());
            if (mFirst) {
                builder.setTicker(mContext
                        .getString(R.string.wifi_p2p_notification_incoming_file));
            }
            if (mFirst && PreferenceSetting.checkAlertFileIncoming(mContext)) {
                builder.setSound(RingtoneManager.getActualDefaultRingtoneUri(mContext,
                        RingtoneManager.TYPE_NOTIFICATION));
            }
            mFirst = false;
            // Reposting under the same id replaces the earlier notification for this offer.
            mNotificationManager.notify((int) mID, builder.getNotification());
        }
    }

    /**
     * More than one file gives a formatted count; otherwise the first name is shown, so at least
     * one name must be set.
     */
    private String resolveText() {
        return mFileCount > 1 ? mContext.getString(R.string.wifi_p2p_notification_file_transfer_multiname,  mFileCount) : mFileName.get(0);
    }
    
    public void cancelIncomingNotify() {
        mNotificationManager.cancel((int) mID);
    }
    
    /**
     * Clears mIsNew first, so the intent built by sendNotification carries "new" as false.
     */
    public void sendIncomingNotify() {
        mIsNew = false;
        sendNotification();
    }
    
    public void cancelIncoming() {
        cancelIncomingNotify();
        Intent intent = new Intent(CANCEL_INCOMING);
        intent.putExtra("file_id", mID);
        mContext.sendBroadcast(intent);
    }
}
