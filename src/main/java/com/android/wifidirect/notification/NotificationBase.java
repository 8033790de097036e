/*
 * Holds the shared state of one transfer's notification: sender device, file names, types,
 * formatted sizes and the index of the current file. Subclasses turn this state into posted
 * notifications by overriding sendNotification, which does nothing here. State arrives either
 * through the setters or all at once from a Bundle whose keys match the extras
 * NotificationIncoming writes. Static helpers turn byte counts into short strings such as "1.50K"
 * and parse them back. The nested Builder collects display settings and assembles a Notification
 * with a RemoteViews content layout, which the subclasses post under mID cast to int.
 */
package com.android.wifidirect.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.android.wifidirect.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * for build notification
 */
public class NotificationBase {
    /**
     * Subclasses cast this to int for the notification id and the PendingIntent request code, so
     * only its low 32 bits tell two notifications apart.
     */
    protected final long mID;
    protected final Context mContext;
    protected final NotificationManager mNotificationManager;
    protected String mDeviceName = ""; // sender
    protected String mDeviceAddress = "";
    protected int mFileCount;
    /**
     * The three lists are parallel by file position, and subclasses read mFileName at index
     * mCurrent or 0, so they must hold enough entries for those indexes.
     */
    protected final ArrayList<String> mFileName = new ArrayList<String>();
    protected final ArrayList<String> mFileType = new ArrayList<String>();
    /**
     * Holds already formatted strings, not byte counts.
     */
    protected final ArrayList<String> mFileSize = new ArrayList<String>();
    /**
     * Replaced only by setFileSize with a non-empty list or by the Bundle constructor.
     */
    protected String mTotalSize = "0B";
    /**
     * Zero-based index of the file currently being transferred.
     */
    protected int mCurrent;
    
    public NotificationBase(long id, Context ctx, NotificationManager notificationManager) {
        mID = id;
        mContext = ctx;
        mNotificationManager = notificationManager;
    }
    
    /**
     * The bundle must be non-null. A missing int key gives 0 and a missing string key gives null,
     * so mDeviceName, mDeviceAddress and mTotalSize can end up null rather than keeping their
     * defaults.
     */
    public NotificationBase(long id, Context ctx, NotificationManager notificationManager,
            Bundle b) {
        mID = id;
        mContext = ctx;
        mNotificationManager = notificationManager;
        
        mFileCount = b.getInt("file_count");
        mDeviceName = b.getString("device_name");
        mDeviceAddress = b.getString("device_addr");
        setFileName(b.getStringArrayList("file_name"));
        setFileType(b.getStringArrayList("file_type"));
        mTotalSize = b.getString("total_size");
        // Sizes are copied as ready-made strings here, unlike setFileSize, which takes raw byte
        // counts and also recomputes the total.
        mFileSize.clear();
        ArrayList<String> fileSize = b.getStringArrayList("file_size");
        if (fileSize != null) {
            for (String size : fileSize) {
                mFileSize.add(size);
            }
        }
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setDeviceAddr(String deviceAddr) {
        mDeviceAddress = deviceAddr;
    }

    public void setFileCount(int count) {
        mFileCount = count;
    }

    /**
     * Copies the entries into the final list, so later changes to the caller's list do not show
     * here; null or empty input just leaves the list cleared.
     */
    public void setFileName(ArrayList<String> fileName) {
        mFileName.clear();
        if (fileName == null || fileName.size() == 0) {
            return;
        }
        for (String name : fileName) {
            mFileName.add(name);
        }
    }

    /**
     * Formats each byte count and sums the raw values. For example, [512, 1536] gives "512.00B"
     * and "1.50K", and the sum 2048 gives a total of "2.00K". Null or empty input clears the list
     * but leaves mTotalSize unchanged.
     */
    public void setFileSize(ArrayList<Long> fileSize) {
        mFileSize.clear();
        if (fileSize == null || fileSize.size() == 0) {
            return;
        }
        long sum = 0;
        for (Long size : fileSize) {
            mFileSize.add(getFormatedFileSize(size));
            sum += size;
        }
        mTotalSize = getFormatedFileSize(sum);
    }

    public void setFileType(ArrayList<String> fileType) {
        mFileType.clear();
        if (fileType == null || fileType.size() == 0) {
            return;
        }
        for (String type : fileType) {
            mFileType.add(type);
        }
    }

    public void setCurrent(int current) {
        mCurrent = current;
    }
    
    public void sendNotification() { }
    
    /**
     * Picks a binary unit by threshold and prints two decimals. For example, 1536 becomes
     * 1536/1024 = 1.5, printed as "1.50K", and 5000000 becomes about 4.768, printed as "4.77M".
     * Negative input is treated as zero. Division is done in float, so very large values lose
     * precision.
     */
    public static String getFormatedFileSize(long length) {
        String res = "0B";
        // validation
        if (length < 0) length = 0;
        DecimalFormat dt = new DecimalFormat("#.00");
        // Zero gets "0.00B", which differs from the "0B" default that mTotalSize starts with.
        if (length == 0) {
            res = "0.00B";
        } else if (length < 1024) {
            res = dt.format(length) + "B";
        } else if (length < 1048576) { // 1024*1024
            res = dt.format(length / 1024.0f) + "K";
        } else if (length < 1073741824) { // 1024*1024*1024
            res = dt.format(length / 1048576.0f) + "M";
        } else {
            res = dt.format(length / 1073741824.0f) + "G";
        }
        return res;
    }

    /**
     * Roughly reverses getFormatedFileSize: it parses the number before the last character and
     * scales it by that unit, truncating to long. For example, "1.50K" gives 1.5*1024 = 1536,
     * while "4.77M" gives about 5.0 million, not the exact original. Null or an unknown suffix
     * gives 0, and a non-numeric prefix makes Float.parseFloat throw NumberFormatException.
     */
    public static long convertSize(String size) {
        long result = 0;
        if (size != null) {
            if (size.endsWith("B")) {
                result = (long) Float.parseFloat(size.substring(0, size.length() - 1));
            } else if (size.endsWith("K")) {
                result = (long) (Float.parseFloat(size.substring(0, size.length() - 1)) * 1024);
            } else if (size.endsWith("M")) {
                result = (long) (Float.parseFloat(size.substring(0, size.length() - 1)) * 1048576);
            } else if (size.endsWith("G")) {
                result = (long) (Float.parseFloat(size.substring(0, size.length() - 1)) * 1073741824.0f);
            }
        }
        return result;
    }

    /**
     * Stores every setting in a field and applies them only in getNotification. A kept builder can
     * therefore be reused, and each call makes a fresh Notification from whatever values are
     * current, including ones set by earlier updates.
     */
    public static class Builder {
        private long mWhen;
        private int mSmallIcon;
        /**
         * Shown only inside the content view, where it takes precedence over the small icon; the
         * status-bar icon always comes from mSmallIcon.
         */
        private int mLargeIcon;
        private int mSmallIconLevel;
        private CharSequence mContentTitle;
        private CharSequence mContentText;
        private CharSequence mContentInfo;
        private int mNumber;
        private PendingIntent mContentIntent;
        private Context mContext;

        private RemoteViews mContentView;
        private PendingIntent mDeleteIntent;
        private CharSequence mTickerText;
        private Uri mSound;
        private int mAudioStreamType;
        private long[] mVibrate;
        private int mLedArgb;
        private int mLedOnMs;
        private int mLedOffMs;
        private int mDefaults;
        private int mFlags;
        private int mProgressMax;
        private int mProgress;
        private boolean mProgressIndeterminate;
        private PendingIntent mFullScreenIntent;

        /**
         * The time defaults to the moment of construction and the sound stream to the default
         * stream.
         */
        public Builder(Context context) {
            mContext = context;
            mWhen = System.currentTimeMillis();
            mAudioStreamType = Notification.STREAM_DEFAULT;
        }

        public Builder setWhen(long when) {
            mWhen = when;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mSmallIcon = icon;
            return this;
        }

        public Builder setLargeIcon(int icon) {
            mLargeIcon = icon;
            return this;
        }

        public Builder setSmallIcon(int icon, int level) {
            mSmallIcon = icon;
            mSmallIconLevel = level;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mContentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mContentText = text;
            return this;
        }

        public Builder setNumber(int number) {
            mNumber = number;
            return this;
        }

        public Builder setContentInfo(CharSequence info) {
            mContentInfo = info;
            return this;
        }

        /**
         * A max of 0 with indeterminate false hides the progress bar in makeRemoteViews.
         */
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mProgressMax = max;
            mProgress = progress;
            mProgressIndeterminate = indeterminate;
            return this;
        }

        public Builder setContent(RemoteViews views) {
            mContentView = views;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mContentIntent = intent;
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            mDeleteIntent = intent;
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mTickerText = tickerText;
            return this;
        }

        /**
         * Unlike the two-argument form, this resets the stream type to the default, even if
         * another stream was set earlier.
         */
        public Builder setSound(Uri sound) {
            mSound = sound;
            mAudioStreamType = Notification.STREAM_DEFAULT;
            return this;
        }

        public Builder setSound(Uri sound, int streamType) {
            mSound = sound;
            mAudioStreamType = streamType;
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            mVibrate = pattern;
            return this;
        }

        /**
         * The lights only get FLAG_SHOW_LIGHTS in getNotification when both onMs and offMs are
         * nonzero, unless the defaults include DEFAULT_LIGHTS.
         */
        public Builder setLights(int argb, int onMs, int offMs) {
            mLedArgb = argb;
            mLedOnMs = onMs;
            mLedOffMs = offMs;
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            setFlag(Notification.FLAG_ONLY_ALERT_ONCE, onlyAlertOnce);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            setFlag(Notification.FLAG_AUTO_CANCEL, autoCancel);
            return this;
        }

        public Builder setDefaults(int defaults) {
            mDefaults = defaults;
            return this;
        }

        /**
         * Changes only the masked bits. For example, setOngoing(true) then setAutoCancel(true)
         * sets both bits, and a later setOngoing(false) clears the ongoing bit but leaves
         * auto-cancel set.
         */
        private void setFlag(int mask, boolean value) {
            if (value) {
                mFlags |= mask;
            } else {
                mFlags &= ~mask;
            }
        }

        /**
         * Inflates the layout from this app's package and fills it. The icon slot shows the large
         * icon, else the small icon, else is hidden. The third line is shown only when content
         * text or info is set. The progress bar uses the platform id android.R.id.progress, while
         * the other views use this app's ids.
         */
        private RemoteViews makeRemoteViews(int layout) {
            boolean line3Used = false;
            RemoteViews views = new RemoteViews(mContext.getPackageName(), layout);
            if (mLargeIcon != 0) {
                views.setImageViewResource(R.id.icon, mLargeIcon);
                views.setViewVisibility(R.id.icon, View.VISIBLE);
            } else if (mSmallIcon != 0) {
                views.setImageViewResource(R.id.icon, mSmallIcon);
                views.setViewVisibility(R.id.icon, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.icon, View.GONE);
            }

            if (mContentTitle != null) {
                views.setTextViewText(R.id.title, mContentTitle);
            }
            if (mContentText != null) {
                views.setTextViewText(R.id.text, mContentText);
                line3Used = true;
            }
            if (mContentInfo != null) {
                views.setTextViewText(R.id.info, mContentInfo);
                views.setViewVisibility(R.id.info, View.VISIBLE);
                line3Used = true;
            } else if (mNumber <= 0) {
                views.setViewVisibility(R.id.info, View.GONE);
            }

            if (mProgressMax != 0 || mProgressIndeterminate) {
                views.setProgressBar(android.R.id.progress, mProgressMax, mProgress,
                        mProgressIndeterminate);
                views.setViewVisibility(android.R.id.progress, View.VISIBLE);
            } else {
                views.setViewVisibility(android.R.id.progress, View.GONE);
            }

            if (mWhen != 0) {
                // Calls setTime on the time view through RemoteViews reflection; a zero time
                // leaves that view as the layout defines it.
                views.setLong(R.id.time, "setTime", mWhen);
            }

            views.setViewVisibility(R.id.line3, line3Used ? View.VISIBLE : View.GONE);

            return views;
        }

        /**
         * A view set through setContent replaces the generated layout entirely, so title, text,
         * icon and progress settings then have no effect on the content view.
         */
        private RemoteViews makeContentView() {
            RemoteViews contentView = null;
            if (mContentView != null) {
                contentView = mContentView;
            } else {
                contentView = makeRemoteViews(R.layout.status_bar_latest_event_content);
            }
            return contentView;
        }

        /**
         * Copies every stored field into a new Notification's public fields. Setting
         * FLAG_SHOW_LIGHTS after copying mFlags means it is added without clearing the ongoing or
         * auto-cancel bits. For example, setLights(color, 500, 0) alone leaves the flag off.
         */
        public Notification getNotification() {
            Notification n = new Notification();
            n.when = mWhen;
            n.icon = mSmallIcon;
            n.iconLevel = mSmallIconLevel;
            n.number = mNumber;

            n.contentView = makeContentView();
            n.contentIntent = mContentIntent;
            n.deleteIntent = mDeleteIntent;
            n.fullScreenIntent = mFullScreenIntent;
            n.tickerText = mTickerText;
            n.sound = mSound;
            n.audioStreamType = mAudioStreamType;
            n.vibrate = mVibrate;
            n.ledARGB = mLedArgb;
            n.ledOnMS = mLedOnMs;
            n.ledOffMS = mLedOffMs;
            n.defaults = mDefaults;
            n.flags = mFlags;
            if (mLedOnMs != 0 && mLedOffMs != 0) {
                n.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            if ((mDefaults & Notification.DEFAULT_LIGHTS) != 0) {
                n.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
            return n;
        }
    }

}
