/*
 * Moves one or more files between two peers over plain TCP on a fixed port, using two connections
 * per transfer. The sender's first connection carries a marker byte and a serialized FileHeader,
 * then blocks for a one-byte accept or reject. On accept, a second connection carries another
 * marker byte, the 8-byte transfer id and every file's bytes back to back. On the receiving side
 * SocketThread accepts connections and reads the marker, and MainThread starts a worker thread for
 * each request. Header workers store the header in mHeaderMap and wait for the user's answer; body
 * workers split the stream back into files by the header's sizes. Workers register their sockets
 * in mConnectedClients under the transfer id so stop calls can close them, and report outcomes
 * through FileTransferListener.
 */
package com.java.wifiquicktrans;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TransferService {
    private static final String TAG = "TransferService";
    /**
     * Marker byte that opens every connection: SocketThread reads it from the plain stream, before
     * any object stream exists, to choose between the header and the body path.
     */
    private static final int FILE_HEADER = 0;
    private static final int FILE_BODY = 1;
    /**
     * Single answer byte the receiver writes back on the header connection; the values equal the
     * markers but are read at a different point of the stream, so they don't clash.
     */
    private static final int FILE_ACCEPTED = 0;
    private static final int FILE_REJECTED = 1;
    /**
     * Used for the listening ServerSocket and as the remote port of every outgoing connection, so
     * both peers must run this service.
     */
    private static final int PORT = 8987;
    /**
     * Chunk size of 102400 bytes for file and socket reads; on the receiving side it also bounds
     * how many bytes of the next file one read can carry past the end of the current file.
     */
    private static final int BUF_SIZE = 1024 * 100;
    /**
     * Connect attempts for the header connection; the next attempt starts at once, so when every
     * attempt times out the send gives up after about 10 × 3 s = 30 s.
     */
    private static final int MAX_CONNECT_COUNTS = 10;
    /**
     * What-codes for messages on mMainThread; each selects one of the four handle methods in
     * MainThread.handleMessage.
     */
    private static final int MSG_SEND_FILE = 1000;
    private static final int MSG_RECEIVE_FILEHEADER = 1003;
    private static final int MSG_RECEIVE_FILEBODY = 1004;
    private static final int MSG_SEND_FILEBODY = 1005;
    /**
     * Progress is reported in steps of this fraction (0.1%), so a file yields about a thousand
     * progress callbacks at most, however many chunks it takes.
     */
    private static final float SLOT = 0.001f;
    /**
     * Connect timeout in milliseconds for both outgoing connections, header and body.
     */
    private static final int SOCKET_TIMEOUT = 3000;
    /**
     * Folder prefix for received files when no FileTransferCallback is set; getStoragePathForFile
     * joins it to the bare file name by string concatenation, so the path needs its own trailing
     * separator.
     */
    private final String mDefaultStoragePath;

    /**
     * Answer hand-off from acceptReceive/rejectReceive to the header worker waiting on the
     * mCallback monitor: the id names the answered transfer and mAccepted gives the decision. The
     * waiter resets the id to -1 once it takes the answer.
     */
    private long mAnswerFileId;
    private boolean mAccepted;

    /**
     * Id of the transfer the local user asked to stop. It is set before that socket is closed, so
     * the worker whose I/O then fails reports a THIS_STOPPED status instead of a connection error.
     * That worker resets it to 0. One field serves all transfers.
     */
    private long mStoppedId;

    private ServerSocket mServerSocket;
    private SocketThread mSocketThread;
    private MainThread mMainThread;

    /**
     * Open socket of each running transfer, keyed by transfer id and guarded by the map's own
     * monitor. The header and body connections of a transfer reuse the same id one after the
     * other, on both sides.
     */
    private HashMap<Long, Stoppable> mConnectedClients = new HashMap<Long, Stoppable>();

    /**
     * Headers received by header workers, waiting for their body connection. The map is
     * synchronized because header workers put into it and body workers take from it on different
     * threads. A body removes its entry, so one header admits one body.
     */
    private Map<Long, FileHeader> mHeaderMap = Collections.synchronizedMap(new HashMap<Long, FileHeader>());

    private FileTransferListener mListener;
    private FileTransferCallback mCallback;

    /**
     * Last reported step (progress / SLOT as a whole number) for sending and for receiving. There
     * is one pair for the whole service, shared by all transfers running at once.
     */
    private float mSendProgress, mReceiveProgress;

    public TransferService(String path) {
        mDefaultStoragePath = path;
    }

    /**
     * Ends the message thread, then closes the listening socket so the accept loop in SocketThread
     * exits. It then closes every registered transfer socket so each worker's blocked read or
     * write fails and the worker reports its end. start must have run first, since mMainThread is
     * only set there.
     */
    public void stop() {
        System.print("Transfer service stopped.");

        mMainThread.quit();

        if (mServerSocket != null && mServerSocket.isBound()) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                System.printStackTrace(e);
            }
        }
        // Holding the monitor keeps addClient and removeClient, which workers call as their
        // sockets fail, from changing the map while it is iterated.
        synchronized (mConnectedClients) {
            Collection<Stoppable> clientsCollection = mConnectedClients.values();
            for (Iterator<Stoppable> iter = clientsCollection.iterator(); iter.hasNext();) {
                Stoppable s = iter.next();
                s.stop();
            }
        }
    }

    /**
     * The message thread is created before the socket thread, because SocketThread passes every
     * accepted connection to mMainThread and needs that reference set.
     */
    public void start() {
        System.print("Transfer service started. timestamp: " + java.lang.System.currentTimeMillis());
        mMainThread = new MainThread();
        mMainThread.start();

        mSocketThread = new SocketThread();
        mSocketThread.start();
    }

    /**
     * Queues a send on the message thread and returns at once. An id above 0 is kept for the
     * transfer; 0 or less makes the header thread generate a fresh one with genFileId.
     */
    public void sendFile(String host, FileDescription file, long id) {
        MessageThread.SimpleMessage msg = MessageThread.SimpleMessage.obtainMessage(
                MSG_SEND_FILE, file);
        msg.data = host;
        msg.arg3 = id;
        mMainThread.enqueueMessage(msg);
    }

    /**
     * Closes the registered socket of a running send; the worker's I/O then fails and it reports
     * SEND_STATUS_THIS_STOPPED. When nothing is registered under the id (not yet connected, or
     * already ended), this method tells the listener directly, on the caller's thread.
     */
    public void stopSendingFile(long fileid) {
        synchronized (mConnectedClients) {
            Stoppable s = mConnectedClients.get(fileid);
            if (s != null) {
                // Set before stop() closes the socket, because the close makes the worker's I/O
                // throw and its catch block compares this field to choose the status.
                mStoppedId = fileid;
                s.stop();
            } else {
                if (mListener != null) {
                    mListener.onEndSending(fileid, FileTransferListener.SEND_STATUS_THIS_STOPPED);
                }
            }
        }
    }

    /**
     * Same as stopSendingFile for an incoming transfer. A header worker still waiting for the user
     * sees the closed socket within a second and calls cancelIncomingFile instead.
     */
    public void stopReceivingFile(long fileid) {
        synchronized (mConnectedClients) {
            Stoppable s = mConnectedClients.get(fileid);
            if (s != null) {
                mStoppedId = fileid;
                s.stop();
            } else {
                if (mListener != null) {
                    mListener.onEndReceiving(fileid,
                            FileTransferListener.RECE_STATUS_THIS_STOPPED);
                }
            }
        }
    }

    public void setListener(FileTransferListener listener) {
        mListener = listener;
    }

    public void setCallback(FileTransferCallback callback) {
        mCallback = callback;
    }

    /**
     * Sets the answer under the mCallback monitor and wakes every waiting header worker; only the
     * worker with the matching id takes it and writes FILE_ACCEPTED. mCallback must be set before
     * this is called, since it is the lock.
     */
    public void acceptReceive(long id) {
        synchronized (mCallback) {
            System.print("accept receive, id = " + id);
            mAnswerFileId = id;
            mAccepted = true;
            mCallback.notifyAll();
        }
    }

    /**
     * Same hand-off as acceptReceive with mAccepted false: the matching worker writes
     * FILE_REJECTED, and the sender reports SEND_STATUS_PEER_DENIED.
     */
    public void rejectReceive(long id) {
        synchronized (mCallback) {
            System.print("reject receive, id = " + id);
            mAnswerFileId = id;
            mAccepted = false;
            mCallback.notifyAll();
        }
    }

    /**
     * An id holds one socket at most. A socket already registered is closed first, such as the
     * receiver's header socket when the body connection for that id arrives.
     */
    private void addClient(long id, Socket client) {
        synchronized (mConnectedClients) {
            Stoppable s = mConnectedClients.get(id);
            if (s != null) {
                s.stop();
            }
            mConnectedClients.put(id, new Stoppable(client));
            System.print("cliet is added, id = " + id);
        }
    }

    /**
     * Drops the entry without closing its socket; each caller closes the socket itself in its
     * finally block.
     */
    private void removeClient(long id) {
        synchronized (mConnectedClients) {
            mConnectedClients.remove(id);
            System.print("client is removed, id = " + id);
        }
    }

    // a header thread ends after its body thread may hold the same id; leave the body's socket stoppable
    private void removeClient(long id, Socket own) {
        synchronized (mConnectedClients) {
            Stoppable s = mConnectedClients.get(id);
            if (s != null && s.mClient == own) {
                removeClient(id);
            }
        }
    }

    // ids are the time in ms, made unique within this process
    private static long sLastFileId;

    /**
     * Takes the current time in milliseconds but never returns a value at or below the previous
     * one. Two calls in millisecond 5000 give 5000 and 5001. The class lock guards the static
     * sLastFileId across all instances.
     */
    private long genFileId(FileDescription fd) {
        synchronized (TransferService.class) {
            long ret = Math.max(java.lang.System.currentTimeMillis(), sLastFileId + 1);
            sLastFileId = ret;
            return ret;
        }
    }

    /**
     * Reports only when the 0.1% step changes. A 1,000,000,000-byte file read in 102400-byte
     * chunks takes about 9766 chunks but gives about 1001 callbacks.
     */
    private void sendProgressChanged(long fileid, int current, long count, long size) {
        float progress = (float)count / (float)size;

        // The cast truncates. A zero size makes the float division give NaN and a step of 0, not
        // an exception.
        int progressStep = (int) (progress / SLOT);

        if (progressStep != mSendProgress && mListener != null) {
            mSendProgress = progressStep;
            mListener.onSendProgressChanged(fileid, current, progress);
        }

        // The pause runs once per chunk, capping a transfer at one 102400-byte chunk per 5 ms,
        // about 20 MB per second.
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            System.printStackTrace(e);
        }
    }

    /**
     * Receiving counterpart of sendProgressChanged, with its own step field and the same 5 ms
     * pause per chunk.
     */
    private void receiveProgressChanged(long fileid, int current, long count, long size) {
        float progress = (float)count / (float)size;

        int progressStep = (int) (progress / SLOT);

        if (progressStep != mReceiveProgress && mListener != null) {
            mReceiveProgress = progressStep;
            mListener.onReceiveProgressChanged(fileid, current, progress);
        }

        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            System.printStackTrace(e);
        }
    }

    /**
     * Runs the header phase of a send on a new thread. It copies the file list into a FileHeader,
     * reports onStartSending, connects with retries, sends the header and blocks on the answer
     * byte. Acceptance queues the body phase; rejection, failure or a local stop end the transfer
     * with a matching status.
     */
    private void handleSendFileHeader(final FileDescription fd, final String host,
            final long oldId) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FileHeader fileHeader = new FileHeader();
                fileHeader.count = fd.fileCount;
                // Only names, sizes and types go to the peer; the local paths stay in fd for the
                // body phase.
                for (int i = 0; i < fileHeader.count; i++) {
                    fileHeader.fileName.add(fd.fileName.get(i));
                    fileHeader.fileSize.add(fd.fileSize.get(i));
                    fileHeader.fileType.add(fd.fileType.get(i));
                }

                long id = oldId > 0 ? oldId : genFileId(fd);
                fileHeader.id = id;
                Socket socket = null;

                // Reported before any connect attempt, so the listener sees the start even when
                // connecting later fails.
                if (mListener != null) {
                    mListener.onStartSending(id, fd, host);
                }

                try {
                    int counts = 0;
                    // send file header. will receive response.
                    while (true) {
                        try {
                            // A new socket for each attempt; bind(null) takes an ephemeral local
                            // port.
                            socket = new Socket();
                            socket.bind(null);
                            socket.connect(new InetSocketAddress(host, PORT), SOCKET_TIMEOUT);
                        } catch (IOException e) {
                            // Counts failed connects only. The tenth failure raises
                            // connect_failed, which the catch below maps to
                            // SEND_STATUS_CONNECT_FAIL.
                            if (++counts >= MAX_CONNECT_COUNTS) {
                                System.print("retry counts reach max counts, abort.");
                                throw new IOException("connect_failed");
                            }
                            System.print("connect failed. schedule retry.");
                            System.printStackTrace(e);
                            continue;
                        }

                        // Registered once connected, so stopSendingFile can close it while this
                        // thread blocks on the answer below.
                        addClient(id, socket);

                        System.print("sending file header.");
                        OutputStream outputStream = socket.getOutputStream();
                        InputStream inputStream = socket.getInputStream();

                        // means this is a file header.
                        outputStream.write(FILE_HEADER);

                        // The marker byte goes out before the object stream is created, because
                        // SocketThread reads that byte from the plain stream before wrapping the
                        // rest in an ObjectInputStream.
                        ObjectOutputStream objectStream = new ObjectOutputStream(outputStream);

                        objectStream.writeObject(fileHeader);
                        objectStream.flush();

                        // Blocks until the peer's user answers. A receiver waiting on its user
                        // checks every second whether this side has hung up, so a close here also
                        // ends its wait.
                        int res = inputStream.read();
                        if (res == FILE_ACCEPTED) {
                            // send file body.
                            inputStream.close();
                            // Closing a socket stream closes the socket, so the header connection
                            // ends here; the body always uses a new connection.
                            outputStream.close();
                            System.print("file send accepted. send file body.");

                            MessageThread.SimpleMessage msg = MessageThread.SimpleMessage.obtainMessage(
                                    MSG_SEND_FILEBODY, fd);
                            msg.arg3 = id;
                            msg.data = host;
                            // to make sure we send file body immediately. we
                            // add it to the top of queue.
                            mMainThread.enqueueMessageAtFront(msg);
                            break;
                        } else if (res == FILE_REJECTED) {
                            System.print("file send denied.");
                            // A rejection is a normal end, so it leaves through the break below
                            // and not through the catch block.
                            if (mListener != null) {
                                mListener.onEndSending(id,
                                        FileTransferListener.SEND_STATUS_PEER_DENIED);
                            }
                        } else {
                            // the receiver closed without answering
                            throw new IOException("no_answer");
                        }
                        inputStream.close();
                        outputStream.close();
                        break;
                    }
                } catch (IOException e) {
                    System.print("error sending file header.\n");
                    if (mListener != null) {
                        // A failure caused by stopSendingFile closing this socket is reported as a
                        // local stop, and the marker is cleared once used.
                        if (mStoppedId == id) {
                            mListener.onEndSending(id,
                                    FileTransferListener.SEND_STATUS_THIS_STOPPED);
                            mStoppedId = 0;
                        } else {
                            // Only the retry limit produces connect_failed; no_answer and any
                            // other I/O error become SEND_STATUS_CONNECTION_EXCEPTION.
                            if ("connect_failed".equals(e.getMessage())) {
                                mListener.onEndSending(id,
                                        FileTransferListener.SEND_STATUS_CONNECT_FAIL);
                            } else {
                                mListener.onEndSending(id,
                                        FileTransferListener.SEND_STATUS_CONNECTION_EXCEPTION);
                            }
                        }
                    }
                } finally {
                    try {
                        if (socket != null && socket.isConnected()) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        System.printStackTrace(e);
                    }
                    removeClient(id, socket);
                }
            }
        });
        t.start();
    }

    /**
     * Runs the body phase of an accepted send on a new thread. One new connection carries
     * FILE_BODY, the 8-byte id, then each file's bytes back to back with no lengths, since the
     * receiver knows every size from the header stored under that id.
     */
    private void handleSendFileBody(final String host, final long fileId, final FileDescription fd) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                // the file being sent; closed below too when the send fails
                InputStream inputStream = null;
                // Replaces the header phase's entry for this id, so stopSendingFile now reaches
                // this connection.
                addClient(fileId, socket);
                try {
                    socket.bind(null);
                    socket.connect(new InetSocketAddress(host, PORT), SOCKET_TIMEOUT);

                    System.print("sending file body.");

                    OutputStream outputStream = socket.getOutputStream();

                    // to tell the remote there is a file body coming.
                    outputStream.write(FILE_BODY);

                    // send file id.
                    byte[] buffer = separateLong2byte(fileId);
                    // The id goes out as 8 bytes, most significant first, matching
                    // combineByte2Long on the receiver, which uses it to find the stored header.
                    outputStream.write(buffer);
                    outputStream.flush();

                    // Write everything to the stream.
                    byte[] buf = new byte[BUF_SIZE];
                    int len;

                    long totallySent = 0;
                    long totalSize = 0;

                    // The receiver cuts the stream at each recorded size, so each file must still
                    // have exactly the size given in fd.fileSize.
                    for (int i = 0; i < fd.fileCount; i++) {
                        long count = 0;
                        sendProgressChanged(fileId, i, 0, fd.fileSize.get(i));

                        inputStream = new FileInputStream(new File(fd.filePath.get(i)));
                        totalSize += fd.fileSize.get(i);

                        while ((len = inputStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, len);
                            outputStream.flush();
                            totallySent += len;
                            count += len;

                            sendProgressChanged(fileId, i, count, fd.fileSize.get(i));
                        }
                        System.print("totally sent: " + count + ", file size: " + fd.fileSize.get(i));
                        inputStream.close();
                    }
                    outputStream.close();

                    if (mListener != null) {
                        // Judged by byte counts, not exceptions. Files recorded as 1000 and 500
                        // bytes that yield 1000 and 400 give 1400 < 1500, which is reported as a
                        // connection error.
                        if (totallySent < totalSize) {
                            mListener.onEndSending(fileId,
                                    FileTransferListener.SEND_STATUS_CONNECTION_EXCEPTION);
                        } else {
                            System.print("file sended successfully.");
                            mListener.onEndSending(fileId, FileTransferListener.SEND_STATUS_SUCCESS);
                        }
                    }
                } catch (IOException e) {
                    System.print("error while sending file body.");
                    if (mListener != null) {
                        // Same choice between a local stop and an error as in the header phase.
                        if (mStoppedId == fileId) {
                            mListener.onEndSending(fileId,
                                    FileTransferListener.SEND_STATUS_THIS_STOPPED);
                            mStoppedId = 0;
                        } else {
                            mListener.onEndSending(fileId,
                                    FileTransferListener.SEND_STATUS_CONNECTION_EXCEPTION);
                        }
                    }
                } finally {
                    try {
                        if (socket != null && socket.isConnected()) {
                            socket.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        System.printStackTrace(e);
                    }
                    // Removes the id whatever socket it holds, since the body is the last phase of
                    // a send.
                    removeClient(fileId);
                }

            }
        });
        t.start();
    }

    /**
     * Runs the receiving side of the header phase on a new thread. It reads the FileHeader,
     * registers the connection, stores the header for the body, asks the callback and waits for
     * the answer, then writes the answer byte. Without a callback every header is accepted.
     * Failures, including a sender that hangs up during the wait, only close the connection and
     * send no listener status.
     */
    private void handleReceiveFileHeader(final InputStream inputStream,
            final OutputStream outputStream, final Socket client) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 until a header is read, so a failed read ends with removeClient(0,
                // client), which removes nothing unless this socket is registered under 0.
                long id = 0;
                try {
                    // Only FileHeader may be named in the stream. Its writeObject writes only
                    // primitives, so a proper header names no other class; any other class,
                    // proxies included, fails while its descriptor is read.
                    ObjectInputStream objectInputStream = new ObjectInputStream(
                            inputStream) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            if (!FileHeader.class.getName().equals(desc.getName())) {
                                throw new InvalidClassException(desc.getName(),
                                        "Unexpected class in file header");
                            }
                            return super.resolveClass(desc);
                        }

                        @Override
                        protected Class<?> resolveProxyClass(String[] interfaces)
                                throws IOException, ClassNotFoundException {
                            throw new InvalidClassException("Unexpected proxy class in file header");
                        }
                    };

                    // The object is built by FileHeader.readObject; null comes back only when the
                    // sender wrote a null reference.
                    FileHeader header = (FileHeader) objectInputStream
                            .readObject();
                    if (header != null) {
                        // tell the user.
                        boolean accept = true;
                        System.print("file header received. waiting user to respond.");
                        // The sender's id is also the local key, in mConnectedClients and in
                        // mHeaderMap.
                        id = header.id;
                        addClient(id, client);
                        // Stored before the user answers and left in place after a rejection; only
                        // a body worker removes it.
                        mHeaderMap.put(id, header);
                        final int BREAK_INTERVAL = 1000;
                        // With no callback no question is asked, and accept stays true.
                        if (mCallback != null) {
                            synchronized (mCallback) {
                                FileDescription fd = new FileDescription();
                                fd.fileCount = header.count;
                                for (int i = 0; i < fd.fileCount; i++) {
                                    fd.fileName.add(header.fileName.get(i));
                                    fd.fileSize.add(header.fileSize.get(i));
                                    fd.fileType.add(header.fileType.get(i));
                                }
                                // Called while this thread holds the mCallback monitor, so
                                // acceptReceive or rejectReceive from another thread can only run
                                // once wait below releases it.
                                mCallback.shouldAcceptFile(id, fd, client.getInetAddress()
                                        .getHostAddress());

                                while (true) {
                                    try {
                                        // The 1000 ms limit makes the loop recheck the socket
                                        // every second. It also catches an answer set before the
                                        // wait began, such as one given synchronously inside
                                        // shouldAcceptFile.
                                        mCallback.wait(BREAK_INTERVAL);
                                        // The socket closed by the sender or by stopReceivingFile
                                        // cancels the question. The bare Exception leaves the
                                        // monitor and jumps to the outer catch, which skips the
                                        // answer byte.
                                        if (client.isClosed() || client.isOutputShutdown()
                                                || senderGone(client, inputStream)) {
                                            mCallback.cancelIncomingFile(id);
                                            throw new Exception();
                                        }
                                    } catch (InterruptedException e) {
                                        System.printStackTrace(e);
                                    }
                                    // notifyAll wakes every header worker; only the one whose id
                                    // matches takes the answer, and the others wait again.
                                    if (mAnswerFileId == id) {
                                        accept = mAccepted;
                                        mAccepted = false;
                                        // Reset so the answer is taken only once; -1 never equals
                                        // an id from genFileId, which is a time in milliseconds.
                                        mAnswerFileId = -1;
                                        break;
                                    }
                                }
                            }
                        }

                        // The sender is blocked on a single read for this byte.
                        if (accept) {
                            System.print("user accept the file. telling the client.");
                            outputStream.write(FILE_ACCEPTED);
                        } else {
                            System.print("user denied the file.");
                            outputStream.write(FILE_REJECTED);
                        }
                    } else {
                        System.print("Dropped! Receive something without a file header");
                    }
                    // Ends the header connection; the body arrives on a new one and finds the
                    // header through mHeaderMap.
                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                    System.print("error while reading file header.");
                } finally {
                    try {
                        if (client != null && client.isConnected()) {
                            client.close();
                        }
                    } catch (IOException e) {
                        System.printStackTrace(e);
                    }
                    removeClient(id, client);
                }
            }
        });
        t.start();
    }

    // While it waits for the answer the sender writes nothing, so a read that ends the stream
    // means that it has closed.
    private static boolean senderGone(Socket client, InputStream inputStream) {
        try {
            // A 1 ms timeout turns the blocking read into a probe. A timeout means the sender is
            // connected but silent, and -1 means it closed its side. Any other I/O error,
            // including this socket having been closed, counts as gone.
            client.setSoTimeout(1);
            return inputStream.read() == -1;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Asks the callback where file number pos of the transfer goes. Without a callback, a sent
     * name "x/y/a.txt" becomes mDefaultStoragePath + "a.txt".
     */
    private String getStoragePathForFile(long id, int pos, String fileName, String mime) {
        if (mCallback != null) {
            return mCallback.getStoragePathForFile(id, pos, fileName, mime);
        } else {
            // only the name's last part, so the file stays in the storage folder
            return mDefaultStoragePath + new File(fileName).getName();
        }
    }

    /**
     * Joins two 32-bit halves into a long. Masking the low half drops a negative int's sign
     * extension: lower -1 and higher 5 give 0x5FFFFFFFF.
     */
    private static long combineInt2Long(int lower, int higher) {
        long rl = ((long) lower & 0xFFFFFFFFL);
        long rh = (((long) higher << 32) & 0xFFFFFFFF00000000L);
        return rh | rl;
    }

    /**
     * Inverse of combineInt2Long: 0x5FFFFFFFF splits into lower -1 and higher 5. The int literal
     * 0xFFFFFFFF widens to a long of all ones, so the int cast alone keeps the low 32 bits.
     */
    private static int[] separateLong2int(long val) {
        int lower = (int) (val & 0xFFFFFFFF);
        int higher = (int) ((val & 0xFFFFFFFF00000000L) >> 32);
        return new int[] {
                lower, higher
        };
    }

    /**
     * Reads 8 bytes, most significant first. Each byte widens with sign extension, so every
     * shifted value is masked to its own 8 bits: bytes 0,0,0,0,0,0,1,-1 give 0x1FF = 511. The
     * buffer needs at least 8 bytes.
     */
    private static long combineByte2Long(byte[] buffer) {
        long r7 = ((long) buffer[0] << 56 & 0xFF00000000000000L);
        long r6 = ((long) buffer[1] << 48 & 0xFF000000000000L);
        long r5 = ((long) buffer[2] << 40 & 0xFF0000000000L);
        long r4 = ((long) buffer[3] << 32 & 0xFF00000000L);
        long r3 = ((long) buffer[4] << 24 & 0xFF000000L);
        long r2 = ((long) buffer[5] << 16 & 0xFF0000L);
        long r1 = ((long) buffer[6] << 8 & 0xFF00L);
        long r0 = ((long) buffer[7] & 0xFFL);
        return r7 | r6 | r5 | r4 | r3 | r2 | r1 | r0;
    }

    /**
     * Layout read back by combineByte2Long: 511 becomes 0,0,0,0,0,0,1,-1. The shift of the top
     * byte brings down sign bits, but the byte cast keeps only the low 8, so negative values
     * round-trip too.
     */
    private static byte[] separateLong2byte(long val) {
        byte[] buffer = new byte[8];
        buffer[0] = (byte) ((val & 0xFF00000000000000L) >> 56);
        buffer[1] = (byte) ((val & 0x00FF000000000000L) >> 48);
        buffer[2] = (byte) ((val & 0x0000FF0000000000L) >> 40);
        buffer[3] = (byte) ((val & 0x000000FF00000000L) >> 32);
        buffer[4] = (byte) ((val & 0x00000000FF000000L) >> 24);
        buffer[5] = (byte) ((val & 0x0000000000FF0000L) >> 16);
        buffer[6] = (byte) ((val & 0x000000000000FF00L) >> 8);
        buffer[7] = (byte) (val & 0x00000000000000FFL);
        return buffer;
    }

    /**
     * Runs the receiving side of the body phase on a new thread. It reads the id, claims the
     * matching header, builds local paths through getStoragePathForFile, then cuts the incoming
     * stream into files by the header's sizes. A body whose id has no stored header is dropped
     * without any listener call.
     */
    private void handleReceiveFileBody(final InputStream inputStream, final Socket client) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long fileId = 0;
                // the file being written; closed below too when the receive fails
                FileOutputStream outputStream = null;
                try {
                    // get fileid;
                    byte[] buffer = new byte[8];
                    // SocketThread has already consumed the marker byte, so the stream starts at
                    // the 8 id bytes written by separateLong2byte.
                    inputStream.read(buffer, 0, buffer.length);
                    fileId = combineByte2Long(buffer);

                    // Replaces the header worker's entry for this id, closing that socket if it is
                    // still open, so stopReceivingFile now reaches this connection.
                    addClient(fileId, client);

                    FileHeader header = mHeaderMap.get(fileId);
                    // With the header removed, a second body with the same id finds nothing and is
                    // dropped.
                    if (header != null) {
                        mHeaderMap.remove(fileId);
                    } else {
                        System.print("Receive a file body without a known-header.");
                        inputStream.close();
                        return;
                    }
                    FileDescription fd = new FileDescription();

                    fd.fileCount = header.count;

                    // The shown name comes from the chosen storage path, not from the sender's
                    // name, so a callback that renames a file is reflected in onStartReceiving.
                    for (int i = 0; i < fd.fileCount; i++) {
                        fd.fileSize.add(header.fileSize.get(i));
                        fd.fileType.add(header.fileType.get(i));
                        fd.filePath.add(getStoragePathForFile(fileId, i, header.fileName.get(i),
                                header.fileType.get(i)));
                        String path = fd.filePath.get(i);
                        String name = path.substring(path.lastIndexOf("/") + 1);
                        fd.fileName.add(name);
                    }

                    if (mListener != null) {
                        mListener.onStartReceiving(fileId, fd, client.getInetAddress()
                                .getHostAddress());
                    }

                    // get file body.
                    byte[] buf = new byte[BUF_SIZE];
                    int len;
                    // Holds bytes read past the end of the previous file for the next one; one
                    // read of up to BUF_SIZE bytes can span a file boundary because files arrive
                    // back to back.
                    int lastCount = 0;
                    byte[] lastBuf = null;

                    long totallyReceived = 0;
                    long totalSize = 0;

                    // Each file is created, with its folders, before its bytes are read; once the
                    // stream has ended, the remaining files are left empty or short.
                    for (int i = 0; i < fd.fileCount; i++) {

                        File f = new File(fd.filePath.get(i));
                        File dirs = new File(f.getParent());
                        if (!dirs.exists())
                            dirs.mkdirs();
                        f.createNewFile();

                        outputStream = new FileOutputStream(f);

                        long count = 0;
                        final long fileSize = fd.fileSize.get(i);
                        totalSize += fileSize;

                        receiveProgressChanged(fileId, i, 0, fileSize);

                        // the bytes left over from the previous file already hold this whole file
                        if (lastCount >= fileSize && lastBuf != null) {
                            try {
                                outputStream.write(lastBuf, 0, (int) fileSize);
                            } catch (IOException e) {
                                throw new IOException("nospace");
                            }
                            receiveProgressChanged(fileId, i, fileSize, fileSize);

                            // Shortens the leftover by this file's size: a 54800-byte leftover and
                            // a 20000-byte file leave 34800 bytes for the next file.
                            byte[] tempBuf = lastBuf;
                            lastCount -= fileSize;
                            lastBuf = new byte[lastCount];
                            java.lang.System.arraycopy(tempBuf, (int) fileSize, lastBuf, 0,
                                    lastCount);
                            System.print("totally received: " + fileSize + ", file size: "
                                    + fileSize);
                            outputStream.close();
                            continue;
                        }

                        // A leftover smaller than the file is its first bytes; the loop below
                        // reads the rest.
                        if (lastCount > 0) {
                            outputStream.write(lastBuf);
                            count += lastCount;
                        }
                        // Reads until this file is complete or the stream ends. An early -1 leaves
                        // a short file, which the total check after the loop reports.
                        while ((len = inputStream.read(buf)) != -1) {
                            count += len;
                            totallyReceived += len;

                            // Below the size, the whole chunk belongs to this file; reaching or
                            // passing it takes the split branch. A 0-byte file with no leftover
                            // therefore passes its entire first chunk on as leftover.
                            if (count < fileSize) {
                                try {
                                    outputStream.write(buf, 0, len);
                                } catch (IOException e) {
                                    throw new IOException("nospace");
                                }
                                receiveProgressChanged(fileId, i, count, fileSize);
                                lastCount = 0;
                            } else {
                                // Splits a chunk that crosses the end of the file. For a
                                // 150000-byte file at count 102400, a read of 102400 more gives
                                // count 204800 and lastCount 54800: 47600 bytes finish this file
                                // and 54800 carry over.
                                lastCount = (int) (count - fileSize);
                                try {
                                    outputStream.write(buf, 0, len - lastCount);
                                } catch (IOException e) {
                                    throw new IOException("nospace");
                                }
                                lastBuf = new byte[lastCount];
                                java.lang.System.arraycopy(buf, len - lastCount, lastBuf, 0,
                                        lastCount);
                                receiveProgressChanged(fileId, i, fileSize, fileSize);
                                break;
                            }
                        }
                        // count includes the bytes carried in, so subtracting the new leftover
                        // gives what went into this file.
                        System.print("totally received: " + (count - lastCount) + ", file size: "
                                + fileSize);
                        outputStream.close();
                    }

                    inputStream.close();

                    if (mListener != null) {
                        // totallyReceived counts every byte read from the socket once. If files of
                        // 150000 and 60000 bytes are expected but the stream ends after 180000, a
                        // connection error is reported.
                        if (totallyReceived < totalSize) {
                            mListener.onEndReceiving(fileId,
                                    FileTransferListener.RECE_STATUS_CONNECTION_EXCEPTION);
                        } else {
                            System.print("file received successfully.");
                            mListener.onEndReceiving(fileId,
                                    FileTransferListener.RECE_STATUS_SUCCESS);
                        }
                    }
                } catch (IOException e) {
                    System.print("error while receiving file body.");
                    if (mListener != null) {
                        // Same choice between a local stop and an error as in the send workers.
                        // nospace is raised only when a write to a local file fails, whatever the
                        // cause, and maps to RECE_STATUS_NO_SPACE.
                        if (mStoppedId == fileId) {
                            mListener.onEndReceiving(fileId,
                                    FileTransferListener.RECE_STATUS_THIS_STOPPED);
                            mStoppedId = 0;
                        } else {
                            if ("nospace".equals(e.getMessage())) {
                                mListener.onEndReceiving(fileId,
                                        FileTransferListener.RECE_STATUS_NO_SPACE);
                            } else {
                                mListener.onEndReceiving(fileId,
                                        FileTransferListener.RECE_STATUS_CONNECTION_EXCEPTION);
                            }
                        }
                    }
                } finally {
                    try {
                        if (client != null && client.isConnected()) {
                            client.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                    }
                    // Removes the id whatever socket it holds, since the body is the last phase of
                    // a receive.
                    removeClient(fileId);
                }
            }
        });
        t.start();
    }

    /**
     * Each case only starts a worker thread and returns, so a long transfer or a user still
     * deciding does not hold up later messages.
     */
    private class MainThread extends MessageThread {
        @Override
        public void handleMessage(SimpleMessage msg) {
            switch (msg.what) {
                case MSG_SEND_FILE: {
                    FileDescription file = (FileDescription) msg.obj;
                    String host = msg.data;
                    long id = msg.arg3;
                    handleSendFileHeader(file, host, id);
                    break;
                }

                case MSG_RECEIVE_FILEHEADER: {
                    SocketClientStream stream = (SocketClientStream) msg.obj;
                    handleReceiveFileHeader(stream.inputStream, stream.outputStream, stream.client);
                    break;
                }

                case MSG_RECEIVE_FILEBODY: {
                    SocketClientStream stream = (SocketClientStream) msg.obj;
                    handleReceiveFileBody(stream.inputStream, stream.client);
                    break;
                }

                case MSG_SEND_FILEBODY: {
                    FileDescription file = (FileDescription) msg.obj;
                    String host = msg.data;
                    long id = msg.arg3;
                    handleSendFileBody(host, id, file);
                    break;
                }
            }
        }
    }

    /**
     * Carries an accepted socket with the streams SocketThread opened and read the marker from, so
     * the worker continues on them right after that byte.
     */
    private class SocketClientStream {
        private InputStream inputStream;
        private OutputStream outputStream;
        private Socket client;

        public SocketClientStream(InputStream inputStream, OutputStream outputStream, Socket client) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.client = client;
        }
    }

    /**
     * Accept loop for incoming connections: reads each connection's marker byte on this thread and
     * queues the connection for MainThread by type.
     */
    private class SocketThread extends Thread {
        @Override
        public void run() {
            try {
                mServerSocket = new ServerSocket(PORT);

                // stop closes mServerSocket, which makes accept throw; the catch below only logs,
                // and this check then ends the loop.
                while (!mServerSocket.isClosed()) {
                    try {
                        System.print("listening client connection.");

                        Socket client = mServerSocket.accept();

                        System.print("client connected.");

                        InputStream inputStream = client.getInputStream();
                        OutputStream outputStream = client.getOutputStream();

                        // Blocks the accept loop until the new peer sends its first byte.
                        int flag = inputStream.read();

                        switch (flag) {
                            case FILE_HEADER:
                                // 如果是文件头，则用MessageThread来进行处理。
                                SocketClientStream stream = new SocketClientStream(inputStream,
                                        outputStream, client);
                                MessageThread.SimpleMessage msg = MessageThread.SimpleMessage.obtainMessage(
                                        MSG_RECEIVE_FILEHEADER, stream);
                                mMainThread.enqueueMessage(msg);
                                break;
                            case FILE_BODY:
                                // 如果是文件体，则创建一个子线程去处理。主线程继续回到socket等待监听状态。
                                // 等文件体的线程处理完以后，直接退出即可。
                                stream = new SocketClientStream(inputStream, outputStream, client);
                                msg = MessageThread.SimpleMessage.obtainMessage(
                                        MSG_RECEIVE_FILEBODY, stream);
                                mMainThread.enqueueMessage(msg);
                                break;
                            default:
                                // an unknown flag, or a client that closed at once (-1), is dropped
                                System.print("Received unknown flag! Drop!");
                                client.close();
                                break;
                        }
                    } catch (IOException e) {
                        System.print("error while listening socket connection.");
                        System.printStackTrace(e);
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                // Closes the listener on the way out of run unless stop has already closed it.
                if (mServerSocket != null && !mServerSocket.isClosed()) {
                    try {
                        mServerSocket.close();
                    } catch (IOException e) {
                        System.printStackTrace(e);
                    }
                }
            }
            // SocketThread is built without a Runnable, so Thread.run here does nothing.
            super.run();
        }
    }

    /**
     * Lets another thread end a transfer: closing the socket makes the owner's blocked read or
     * write throw, and the owner reports the result.
     */
    private static class Stoppable {
        private Socket mClient;

        public Stoppable(Socket socket) {
            mClient = socket;
        }

        /**
         * Closes only a socket that has connected; closing one already closed has no effect.
         */
        public void stop() {

            try {
                if (mClient != null && mClient.isConnected()) {
                    mClient.close();
                }
            } catch (IOException e) {
                System.printStackTrace(e);
            }

        }
    }

    /**
     * Header sent on the first connection of a transfer. Its own writeObject and readObject store
     * the fields as plain numbers and chars, so the stream names no class other than FileHeader.
     */
    private static class FileHeader implements Serializable {

        private static final long serialVersionUID = 1L;
        public static final FileHeader instance = new FileHeader();

        /**
         * Each of the three lists holds count entries, and index i in each describes file i.
         */
        public int count;
        public ArrayList<String> fileName = new ArrayList<String>();
        public ArrayList<String> fileType = new ArrayList<String>();
        public ArrayList<Long> fileSize = new ArrayList<Long>();
        public long id;

        /**
         * Reads the layout writeObject produced: count, id, then for each file its name, type and
         * size.
         */
        private void readObject(ObjectInputStream in) throws IOException {
            try {
                count = in.readInt();
                id = in.readLong();
            } catch (IOException e1) {
                e1.printStackTrace();
                throw e1;
            }
            // Deserialization does not run this class's field initializers, so without these lines
            // the lists would be null.
            fileName = new ArrayList<String>();
            fileType = new ArrayList<String>();
            fileSize = new ArrayList<Long>();

            for (int i = 0; i < count; i++) {
                fileName.add(readString(in));
                fileType.add(readString(in));
                try {
                    fileSize.add(in.readLong());
                } catch (IOException e) {
                    System.printStackTrace(e);
                    throw e;
                }
            }
        }

        /**
         * Writes count and id, then each file's name, type and size; each list needs at least
         * count entries. One file "a.txt" of type "text/plain" takes 4 + 8 + 14 + 24 + 8 = 58
         * bytes of data.
         */
        private void writeObject(ObjectOutputStream out) {
            try {
                out.writeInt(count);
                out.writeLong(id);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            for (int i = 0; i < count; i++) {
                writeString(fileName.get(i), out);
                writeString(fileType.get(i), out);
                try {
                    out.writeLong(fileSize.get(i));
                } catch (IOException e) {
                    System.printStackTrace(e);
                }
            }
        }

        /**
         * Reads an int length followed by that many 2-byte chars, the form writeString produces.
         */
        private String readString(ObjectInputStream in) throws IOException {

            int len;
            char[] buf = null;
            try {
                len = in.readInt();
                buf = new char[len];
                for (int i = 0; i < len; i++) {
                    buf[i] = in.readChar();
                }
            } catch (IOException e) {
                System.printStackTrace(e);
                throw e;
            }
            return String.valueOf(buf);
        }

        /**
         * Writes the length as an int, then each char as 2 bytes, so "a.txt" takes 4 + 10 = 14
         * bytes.
         */
        private void writeString(String data, ObjectOutputStream out) {
            char[] charArray = data.toCharArray();
            int len = charArray.length;

            try {
                out.writeInt(len);

                for (int i = 0; i < len; i++) {
                    out.writeChar(charArray[i]);
                }
            } catch (IOException e) {
                System.printStackTrace(e);
            }
        }
    }

    /**
     * Transfer events. Most calls come from worker threads; stopSendingFile and stopReceivingFile
     * may call the end methods on their caller's thread.
     */
    public interface FileTransferListener {
        /**
         * Send codes run 0 to 6 and receive codes 7 to 11, so a status alone shows the direction.
         */
        public static final int SEND_STATUS_SUCCESS = 0;
        public static final int SEND_STATUS_CONNECT_FAIL = 1;
        public static final int SEND_STATUS_PEER_DENIED = 2;
        public static final int SEND_STATUS_PEER_STOPPED = 3;
        public static final int SEND_STATUS_THIS_STOPPED = 4;
        public static final int SEND_STATUS_CONNECTION_EXCEPTION = 5;
        public static final int SEND_STATUS_NO_SPACE = 6;
        public static final int RECE_STATUS_SUCCESS = 7;
        public static final int RECE_STATUS_PEER_STOPPED = 8;
        public static final int RECE_STATUS_THIS_STOPPED = 9;
        public static final int RECE_STATUS_CONNECTION_EXCEPTION = 10;
        public static final int RECE_STATUS_NO_SPACE = 11;

        /**
         * current is the file's index in the transfer, and progress is that file's fraction done,
         * from 0 to 1.
         */
        public void onSendProgressChanged(long fileid, int current, float progress);

        public void onReceiveProgressChanged(long fileid, int current, float progress);

        /**
         * status is one of the SEND_STATUS or RECE_STATUS codes above.
         */
        public void onEndSending(long fileid, int status);

        public void onEndReceiving(long fileid, int status);

        /**
         * fd holds the local storage paths and names taken from them; remoteAddress is the peer's
         * IP address as text.
         */
        public void onStartReceiving(long fileid, FileDescription fd, String remoteAddress);

        /**
         * Called from the header thread before connecting, with the host string given to sendFile.
         */
        public void onStartSending(long fileid, FileDescription fd, String remoteAddress);
    }

    /**
     * Receiver-side decisions. shouldAcceptFile only asks: the answer must come back through
     * acceptReceive or rejectReceive with the same id. The header worker holds this object's
     * monitor while it waits.
     */
    public interface FileTransferCallback {
        /**
         * Called for each file, pos being its index, before any of its bytes are written; the
         * returned path is used as is, and its parent folders are created.
         */
        public String getStoragePathForFile(long fileid, int pos, String filename, String filemime);

        public void shouldAcceptFile(long fileid, FileDescription fd, String remoteAddress);

        /**
         * Called when the connection closed, by the sender or a local stop, while the question was
         * still open; no answer is awaited after it.
         */
        public void cancelIncomingFile(long fileid);
    }

}
