/*
 * Runs a bound Android service that owns one TransferService, created with the app's storage path
 * in onCreate and stopped in onDestroy. Clients bind, receive the FileTransferBinder, and call it
 * to send files, stop transfers and answer incoming offers. Send and stop requests are packed into
 * Messages and handled in order on mServiceHandler, while listener registration, accept and reject
 * reach TransferService directly on the caller's thread. For a send, each URI becomes one entry in
 * a FileDescription, read either from a plain file path or from a media provider row, and the
 * filled description goes to TransferService.sendFile under the caller's id.
 */
package com.android.wifidirect.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.android.wifidirect.Config;
import com.android.wifidirect.LogUtil;
import com.android.wifidirect.R;
import com.java.wifiquicktrans.FileDescription;
import com.java.wifiquicktrans.TransferService;
import com.java.wifiquicktrans.TransferService.FileTransferCallback;
import com.java.wifiquicktrans.TransferService.FileTransferListener;

import java.io.File;

public class FileTransferService extends Service {
    private static final String TAG = "FileTransferService";

    public static final String BUNDLE_PROGRESS = "progress";

    // bundle keys for sending message.
    private static final String BUNDLE_HOST = "host";
    private static final String BUNDLE_URI = "uri";
    private static final String BUNDLE_FILENAME = "filename";
    private static final String BUNDLE_ID = "id";

    /**
     * Assigned in onCreate before any bind can return the binder; only the two stop handlers check
     * it for null.
     */
    private TransferService mTransferService;

    // message for service.
    private static final int MSG_SEND_FILE = 1000;
    /**
     * For both stop messages, msg.obj carries the file id boxed as a Long.
     */
    private static final int MSG_STOP_SENDING_FILE = 1001;
    private static final int MSG_STOP_RECEIVING_FILE = 1002;

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * constructs the service, and requests run one at a time in posting order.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SEND_FILE:
                    Bundle data = msg.getData();
                    String host = data.getString(BUNDLE_HOST);
                    Uri[] fileUris = (Uri[])data.getParcelableArray(BUNDLE_URI);
                    String[] filenames = data.getStringArray(BUNDLE_FILENAME);
                    long id = data.getLong(BUNDLE_ID);
                    handleSendFile(fileUris, filenames, host, id);
                    break;

                case MSG_STOP_SENDING_FILE:
                    // Unboxes the Long that the binder's stopSendingFile stored in msg.obj.
                    handleStopSendingFile((Long)msg.obj);
                    break;

                case MSG_STOP_RECEIVING_FILE:
                    handleStopReceivingFile((Long)msg.obj);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Fills one FileDescription across all URIs and makes at most one sendFile call. For example,
     * with three URIs naming a directory, an existing file and a media content URI, the directory
     * is skipped and fileCount ends at 2.
     */
    private void handleSendFile(Uri[] fileUris, String[] filenames, String host, long id) {
        if (fileUris == null || fileUris.length == 0) {
            return;
        }
        if (host == null) {
            return;
        }

        FileDescription fd = new FileDescription();
        int count = fileUris.length;
        File file = null;
        ContentResolver cr = null;
        String mimeType = null;
        for(int i = 0; i < count; i++) {
            Uri fileUri = fileUris[i];
            // For a content URI the path part is usually not a real file, so exists() fails and
            // the provider lookup below is tried instead.
            file = new File(fileUri.getPath());
            if(!file.exists()){
                // not a plain file path: try to resolve it through the media provider
                cr = getContentResolver();
                mimeType = cr.getType(fileUri);
                if (mimeType != null
                        && (mimeType.startsWith("image/") || mimeType.startsWith("audio/") || mimeType.startsWith("video/"))) {
                    Cursor c = cr.query(fileUri, new String[] {
                            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA
                    }, null, null, null);
                    // A null cursor abandons the whole send, including entries already collected,
                    // whereas an empty cursor only skips this URI.
                    if (c == null) {
                        LogUtil.e(TAG, "no media database result.");
                        return;
                    }
                    // Only the first row is read; it is assumed to describe the single item the
                    // URI names. A URI with no row, or without one of the columns, is skipped.
                    if (!c.moveToFirst() || c.getColumnIndex(MediaColumns.DISPLAY_NAME) < 0
                            || c.getColumnIndex(MediaColumns.SIZE) < 0
                            || c.getColumnIndex(MediaColumns.MIME_TYPE) < 0
                            || c.getColumnIndex(MediaColumns.DATA) < 0) {
                        LogUtil.e(TAG, "no media database result.");
                        c.close();
                        continue;
                    }
                    // All four lists are appended together, so index i in each describes the same
                    // file and fileCount equals their length.
                    fd.fileCount ++;
                    fd.fileName.add(c.getString(c.getColumnIndex(MediaColumns.DISPLAY_NAME)));
                    fd.fileSize.add(c.getLong(c.getColumnIndex(MediaColumns.SIZE)));
                    fd.fileType.add(c.getString(c.getColumnIndex(MediaColumns.MIME_TYPE)));
                    fd.filePath.add(c.getString(c.getColumnIndex(MediaColumns.DATA)));
                    c.close();
                    continue;
                }
                LogUtil.e(TAG, "Sending uri is not a file.");
                continue;
            }else {
                // Directories are skipped rather than sent as folders.
                if(file.isDirectory()){
                    continue;
                }
                fd.fileCount ++;
                // When filenames is given it is indexed in step with fileUris, so it needs at
                // least as many entries; the caller's name then replaces the file's own name.
                fd.fileName.add(filenames!=null? filenames[i] : getFileName(file));
                fd.fileType.add(getFileType(file));
                fd.fileSize.add(getFileSize(file));
                fd.filePath.add(getFilePath(file));
            }
        }

        // If no URI produced an entry, nothing is sent.
        if(fd.fileCount > 0){
            mTransferService.sendFile(host, fd, id);
        }
    }

    private void handleStopSendingFile(long fileid) {
        if (mTransferService != null) {
            mTransferService.stopSendingFile(fileid);
        }
    }

    private void handleStopReceivingFile(long fileid) {
        if (mTransferService != null) {
            mTransferService.stopReceivingFile(fileid);
        }
    }

    private String getFileName(File f) {
        // Returns a single space, not null, for a missing file.
        String ret = " ";

        if(f != null && f.exists()){
            ret = f.getName();
        }
        return ret;
    }

    private String getFileType(File f) {
        String ret = "*/*";

        if(f != null && f.exists()){
            if (f.isDirectory()) {
                ret = getString(R.string.wifi_p2p_type_folder);
                return ret;
            }

            String fname = getFileName(f);

            String[] splits = fname.split("\\.");
            // split drops trailing empty strings, so a name made only of dots such as "..." yields
            // an empty array.
            if (splits == null || splits.length == 0) {
                ret = getString(R.string.wifi_p2p_unknown_type);
                return ret;
            }

            // map the file suffix to its mime type
            String suffix = splits[splits.length - 1].toLowerCase();
            Resources res = getResources();
            String[] suffixes = res.getStringArray(R.array.file_type);
            String[] mimeTypes = res.getStringArray(R.array.mime_type);
            int i = 0;
            for (String s : suffixes) {
                if (suffix.equals(s)) {
                    // Assumes mime_type has an entry at every index where file_type has one.
                    ret = mimeTypes[i];
                    return ret;
                } else {
                    i++;
                }
            }
        }

        return ret;
    }

    private long getFileSize(File f) {
        // Zero for a missing file.
        long ret = 0L;

        if(f != null && f.exists()){
            ret = f.length();
        }
        return ret;
    }

    private String getFilePath(File f) {
        // Null for a missing file.
        String ret = null;

        if(f != null && f.exists()){
            ret = f.getAbsolutePath();
        }
        return ret;
    }

    /**
     * The methods are package-private, so only code in this package can call them after casting
     * the IBinder from onBind to this type.
     */
    public abstract class FileTransferBinder extends Binder {
        abstract void registerListenerAndCallback(FileTransferListener listener, FileTransferCallback callback);
        abstract void sendFile(Uri[] fileUri, String[] filenames, String host, long id);
        abstract void stopSendingFile(long fileid);
        abstract void stopReceivingFile(long fileid);
        abstract void acceptReceive(long fileid);
        abstract void rejectReceive(long fileid);
    }

    private FileTransferBinder mBinder = new FileTransferBinder() {
        @Override
        void registerListenerAndCallback(FileTransferListener listener, FileTransferCallback callback) {
            // Replaces any listener and callback set by an earlier client.
            mTransferService.setListener(listener);
            mTransferService.setCallback(callback);
        }

        @Override
        void sendFile(Uri[] fileUri, String[] filenames, String host, long id) {
            // Logs the array's reference, not the individual URIs.
            LogUtil.i(TAG, "send file. uri = " + fileUri + ", host = "
                    + host + ", id = " + id);
            // A null array or host drops the request here; an empty array is posted and then
            // ignored by handleSendFile.
            if (fileUri != null && host != null) {
                Message msg = mServiceHandler.obtainMessage(MSG_SEND_FILE);
                Bundle data = new Bundle();
                data.putString(BUNDLE_HOST, host);
                data.putParcelableArray(BUNDLE_URI, fileUri);
                data.putStringArray(BUNDLE_FILENAME, filenames);
                data.putLong(BUNDLE_ID, id);
                msg.setData(data);
                mServiceHandler.sendMessage(msg);
            }
        }

        @Override
        void stopSendingFile(long fileid) {
            Message msg = mServiceHandler.obtainMessage(MSG_STOP_SENDING_FILE);
            // The long is autoboxed into a Long for msg.obj.
            msg.obj = fileid;
            mServiceHandler.sendMessage(msg);
        }

        @Override
        void stopReceivingFile(long fileid) {
            Message msg = mServiceHandler.obtainMessage(MSG_STOP_RECEIVING_FILE);
            msg.obj = fileid;
            mServiceHandler.sendMessage(msg);
        }

        @Override
        void acceptReceive(long fileid) {
            // Runs on the caller's thread, outside the handler, so it is not ordered after pending
            // send or stop messages.
            mTransferService.acceptReceive(fileid);
        }

        @Override
        void rejectReceive(long fileid) {
            mTransferService.rejectReceive(fileid);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "file transfer service started.");
        // Adds only logging; the restart behavior comes from the superclass return value.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        LogUtil.d(TAG, "file transfer service created. timestamp: " + SystemClock.uptimeMillis());
        // The transfer engine starts as soon as the service exists, before any client binds.
        mTransferService = new TransferService(Config.getStoragePath(this));
        mTransferService.start();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "file transfer service destroyed.");
        // Stops the engine so it does not outlive the service.
        mTransferService.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
