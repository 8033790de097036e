/*
 * Tests the file transfer engine over loopback port 8987, with one TransferService sending to
 * another or to a bare ServerSocket. The test class is its own listener and records only the final
 * send status per file id. waitFor polls for that and for other results, because they arrive from
 * the engine's threads. receiver waits for the port to come free before starting, and for it to
 * accept connections before returning; stop() ends whatever instances a test made.
 */
package com.java.wifiquicktrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The transfer engine alone: one of its instances against another, or against a plain socket, on loopback. */
public class TransferServiceTest implements TransferService.FileTransferListener {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Maps a file id to the status from onEndSending. It is concurrent because it is written from
     * the engine's threads while the test polls it.
     */
    private final Map<Long, Integer> sendEnds = new ConcurrentHashMap<>();
    private TransferService sender;
    private TransferService receiver;

    @After
    public void stop() {
        if (sender != null) {
            sender.stop();
        }
        if (receiver != null) {
            receiver.stop();
        }
    }

    private TransferService sender() throws IOException {
        // Each instance gets its own temporary folder, given with a trailing slash.
        sender = new TransferService(tmp.newFolder().getPath() + "/");
        sender.setListener(this);
        // its own server finds 8987 taken and ends; sending needs only its message thread
        sender.start();
        return sender;
    }

    /** A receiver on 8987, once no earlier one holds the port; with no callback it accepts every file. */
    private void receiver(File dir) throws IOException {
        // Waits until 8987 can be bound, that is, until an earlier test's receiver has released
        // it.
        waitFor(() -> {
            try (ServerSocket free = new ServerSocket(8987)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        receiver = new TransferService(dir.getPath() + "/");
        receiver.start();
        // Then waits until the new server accepts connections, so a send made right after does not
        // race its start.
        waitFor(() -> {
            try {
                new Socket("127.0.0.1", 8987).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private FileDescription file(String name) throws IOException {
        File f = tmp.newFile();
        // 9 bytes, the length the receiving side is checked for.
        Files.write(f.toPath(), "some text".getBytes());
        FileDescription fd = new FileDescription();
        fd.fileCount = 1;
        fd.fileName.add(name);
        fd.fileType.add("text/plain");
        fd.fileSize.add(f.length());
        fd.filePath.add(f.getPath());
        return fd;
    }

    private static void waitFor(BooleanSupplier cond) {
        // Up to 200 checks 50 ms apart, about ten seconds, then one last check whose failure fails
        // the test.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void oddClientsLeaveTheServerListeningAndANameWithFoldersStaysInTheStorageFolder() throws IOException {
        File in = tmp.newFolder("store", "in");
        // the wait for the server is itself a client that closes at once
        receiver(in);
        try (Socket odd = new Socket("127.0.0.1", 8987)) {
            // A client that sends a single stray byte and hangs up; the server must keep serving
            // after it.
            odd.getOutputStream().write(7);
        }
        // A name with a parent-folder part; the file must land as up.txt inside the receiving
        // folder, not beside it.
        sender().sendFile("127.0.0.1", file("../up.txt"), 21);
        waitFor(() -> sendEnds.containsKey(21L));
        assertEquals(TransferService.FileTransferListener.SEND_STATUS_SUCCESS, (int) sendEnds.get(21L));
        waitFor(() -> new File(in, "up.txt").length() == 9);
        assertFalse(new File(in.getParentFile(), "up.txt").exists());
    }

    @Test
    public void aReceiverThatClosesUnansweredEndsTheSend() throws IOException {
        // Holds 8987 itself, so the sender's own server cannot bind there and this socket takes
        // the connection.
        try (ServerSocket mute = new ServerSocket(8987)) {
            sender().sendFile("127.0.0.1", file("a.txt"), 31);
            try (Socket header = mute.accept()) {
                // reads the whole header, then closes without an answer
                header.setSoTimeout(500);
                InputStream in = header.getInputStream();
                try {
                    while (in.read() != -1) {
                    }
                } catch (SocketTimeoutException e) {
                    // all of it is read
                }
            }
        }
        // A peer that closes without answering must end the send with a connection exception
        // rather than leave it waiting.
        waitFor(() -> sendEnds.containsKey(31L));
        assertEquals(TransferService.FileTransferListener.SEND_STATUS_CONNECTION_EXCEPTION, (int) sendEnds.get(31L));
    }

    /**
     * Only the end-of-send status is recorded; the tests check nothing else from the listener.
     */
    @Override public void onEndSending(long fileid, int status) {
        sendEnds.put(fileid, status);
    }
    @Override public void onSendProgressChanged(long fileid, int current, float progress) { }
    @Override public void onReceiveProgressChanged(long fileid, int current, float progress) { }
    @Override public void onEndReceiving(long fileid, int status) { }
    @Override public void onStartReceiving(long fileid, FileDescription fd, String remoteAddress) { }
    @Override public void onStartSending(long fileid, FileDescription fd, String remoteAddress) { }
}
