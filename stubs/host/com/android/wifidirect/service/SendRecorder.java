package com.android.wifidirect.service;

import android.net.Uri;
import android.os.IBinder;

import com.java.wifiquicktrans.TransferService.FileTransferCallback;
import com.java.wifiquicktrans.TransferService.FileTransferListener;

import java.util.List;

/**
 * Stand-in (test side) for FileTransferService's binder, the transfer engine: it records each send
 * it is asked for as {uris, names, host, id} and runs nothing. HistoryTest serves it for the bind
 * to check what "send again" hands over.
 */
public class SendRecorder {
    public static IBinder binder(final List<Object[]> sends) {
        return new FileTransferService().new FileTransferBinder() {
            @Override
            void registerListenerAndCallback(FileTransferListener listener, FileTransferCallback callback) {
            }

            @Override
            void sendFile(Uri[] fileUri, String[] filenames, String host, long id) {
                sends.add(new Object[] {fileUri, filenames, host, id});
            }

            @Override
            void stopSendingFile(long fileid) {
            }

            @Override
            void stopReceivingFile(long fileid) {
            }

            @Override
            void acceptReceive(long fileid) {
            }

            @Override
            void rejectReceive(long fileid) {
            }
        };
    }
}
