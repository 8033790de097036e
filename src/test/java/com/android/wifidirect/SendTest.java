package com.android.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.android.wifidirect.HistoryProvider.HistoryData;
import com.android.wifidirect.TransferRig.Peer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Sending to a connected peer: the peer binds 8987 first and answers as the test says. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TransferRig rig;
    private WifiDirectActivity main;

    @Before
    public void joinPeer() throws IOException {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        rig = new TransferRig(tmp.newFolder("peer"));
        rig.peer.start();
        TransferRig.waitFor("the peer's transfer server", TransferRig::listening);
        rig.serveServices();
        main = rig.startApp();
        rig.joinWifi();
        rig.waitForPeerRow();
    }

    @After
    public void stop() {
        rig.stop();
    }

    private static File file(String name, int size) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7 + name.length());
        }
        Files.write(f.toPath(), data);
        return f;
    }

    /** Taps the peer: the file chooser opens and the screen goes behind it. */
    private IntentForResult tapPeerForChooser() {
        rig.tapPeer();
        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        rig.main.pause().stop();
        return chooser;
    }

    @Test
    public void aChosenFileIsSentToThePeerWithProgressEndAndHistory() throws IOException {
        File photo = file("photo.jpg", 5000);
        rig.peer.answer = Peer.HOLD;
        IntentForResult chooser = tapPeerForChooser();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        rig.leaveApp();

        TransferRig.waitFor("the peer to be asked", () -> rig.peer.incoming != null);
        assertEquals("photo.jpg", rig.peer.incoming.fileName.get(0));
        assertEquals("image/jpeg", rig.peer.incoming.fileType.get(0));
        assertEquals(Long.valueOf(5000), rig.peer.incoming.fileSize.get(0));
        long id = rig.peer.incomingId;
        Notification sending = TransferRig.notification(id);
        assertEquals("Sending: photo.jpg", TransferRig.shown(sending, R.id.title));
        assertTrue(TransferRig.progressShown(sending));

        rig.peer.transfer.acceptReceive(id);
        TransferRig.waitFor("the peer to receive", () -> rig.peer.receiveEnds.containsKey(id));
        assertEquals(Integer.valueOf(7), rig.peer.receiveEnds.get(id));
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(rig.peer.dir, "photo.jpg").toPath()));
        TransferRig.waitFor("the history row to be done", () -> HistoryProvider.getSingleItem(rig.app, id).done);
        HistoryData row = HistoryProvider.getSingleItem(rig.app, id);
        assertTrue(row.success);
        assertEquals(0, row.status);
        assertEquals(TransferRig.PEER_NAME, row.userName);
        assertEquals(TransferRig.PEER_MAC, row.userAddress);
        Notification sent = TransferRig.notification(id);
        assertEquals("Sent", TransferRig.shown(sent, R.id.title));
        assertEquals("photo.jpg", TransferRig.shown(sent, R.id.text));
        assertFalse(TransferRig.progressShown(sent));
    }
}
