/*
 * Drives the app as the receiving side against a scripted peer. Setup starts the app's services
 * and waits until its transfer server listens. Only then does it start the peer, launch the main
 * screen, join wifi, wait for the peer's row and send the app to the background. Each test makes
 * the peer send through send(), then reads the app's answer code for that batch from peerHears.
 * Where a prompt is needed, it is built from the notification's saved intent and answered with
 * answer(). The checks cover the history row, notifications and the stored bytes.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.ServiceConnection;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.wifidirect.HistoryProvider.HistoryData;
import com.android.wifidirect.HistoryProvider.UserInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Receiving from a connected peer: the app binds 8987 first and the peer only sends. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    /**
     * Gives each test its own folder for the peer's files; the folder is removed when the test
     * ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TransferRig rig;

    @Before
    public void joinPeer() throws IOException {
        // The rig is rebuilt for every test, so no peer state carries over between tests.
        rig = new TransferRig(tmp.newFolder("peer"));
        AppStart.serveServices();
        // The wait must come before the peer starts, or the peer could look for a listener that is
        // not yet there.
        TransferRig.waitFor("the app's transfer server", TransferRig::listening);
        rig.peer.start();
        rig.startApp();
        rig.joinWifi();
        rig.waitForPeerRow();
        // The owner puts the phone away; the service receives on its own.
        rig.leaveApp();
    }

    @After
    public void stop() {
        rig.stop();
    }

    /**
     * Creates a file of the given size under the peer's out/ folder through TransferRig.file.
     */
    private File peerFile(String name, int size) throws IOException {
        return TransferRig.file(rig.peer.dir, "out/" + name, size);
    }

    /** The peer sends and the test waits until the app has heard the header; returns the batch id. */
    private long send(File... files) {
        // Keeping the previous id, not a fixed value, lets several sends in one test each wait for
        // their own new batch id.
        long before = rig.peer.lastSendId;
        rig.peer.send(files);
        TransferRig.waitFor("the send to start", () -> rig.peer.lastSendId != before);
        return rig.peer.lastSendId;
    }

    private int peerHears(long id) {
        // Blocks until the peer has recorded an end code for this batch. In these tests that is 0
        // after an accepted send and 2 after a declined or blocked one.
        TransferRig.waitFor("the answer", () -> rig.peer.sendEnds.containsKey(id));
        return rig.peer.sendEnds.get(id);
    }

    /** Opens the prompt from the incoming-file notification, as a tap on it would. */
    private ActivityController<FileIncomingActivity> openPrompt(long id) {
        // The service posts the notification on its own thread, so the test polls for it before
        // reading it.
        TransferRig.waitFor("the incoming notification", () -> TransferRig.notification(id) != null);
        Notification n = TransferRig.notification(id);
        assertEquals("Incoming file", TransferRig.shown(n, R.id.title));
        // getSavedIntent recovers the Intent inside the notification's PendingIntent, so the
        // activity starts with exactly the extras the service put there.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        ActivityController<FileIncomingActivity> prompt = Robolectric.buildActivity(FileIncomingActivity.class, open).setup();
        // Idling lets the activity's service binding and posted work run before the test reads its
        // views.
        AppStart.idle(100);
        return prompt;
    }

    private void answer(ActivityController<FileIncomingActivity> prompt, boolean remember, boolean accept) {
        ((CheckBox) prompt.get().findViewById(R.id.ckb_remeber)).setChecked(remember);
        prompt.get().findViewById(accept ? R.id.btn_accept : R.id.btn_decline).performClick();
        assertTrue(prompt.get().isFinishing());
        // Driving the controller through pause, stop and destroy tears the prompt down before the
        // test goes on or opens another one.
        prompt.pause().stop().destroy();
    }

    @Test
    public void anAcceptedPromptStoresTheFileNotifiesAndRecordsIt() throws IOException {
        File photo = peerFile("pic.jpg", 3000);
        long id = send(photo);
        ActivityController<FileIncomingActivity> prompt = openPrompt(id);
        FileIncomingActivity screen = prompt.get();
        // 3000 bytes / 1024 = 2.9296875, shown to two decimals as 2.93K after the name.
        assertEquals("pic.jpg(2.93K)", ((TextView) screen.findViewById(R.id.tv_filename)).getText().toString());
        // The sender's name is shown inside double quotes.
        assertEquals("\"" + TransferRig.PEER_NAME + "\"", ((TextView) screen.findViewById(R.id.tv_from)).getText().toString());
        // Opening the prompt must cancel the notification that led to it.
        assertNull("the prompt on screen replaces its notification", TransferRig.notification(id));
        answer(prompt, false, true);

        assertEquals(0, peerHears(id));
        File stored = new File(Config.getImageStoragePath(rig.app) + "pic.jpg");
        // the sender is done once it has written; the file is whole once the app's receive ends
        HistoryData row = rig.doneRow(id);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.toPath()));
        assertTrue(row.success);
        // A successful receive is recorded here with status 7 and the peer's name.
        assertEquals(7, row.status);
        assertEquals(TransferRig.PEER_NAME, row.userName);
        // fileUri holds the stored path in the image folder, not the peer's path.
        assertEquals(Arrays.asList(stored.getPath()), row.fileUri);
        Notification done = TransferRig.notification(id);
        assertEquals("Received", TransferRig.shown(done, R.id.title));
        assertEquals("pic.jpg", TransferRig.shown(done, R.id.text));
        // The media scan is asynchronous, so the test polls the shadow's saved paths for the
        // stored file.
        TransferRig.waitFor("the media scan", () -> ShadowMediaScannerConnection.getSavedPaths().contains(stored.getPath()));
    }

    @Test
    public void aSecondRequestTappedWhileThePromptShowsIsPostedAgainUnderItsOwnId() throws IOException {
        long first = send(peerFile("a.txt", 10));
        ActivityController<FileIncomingActivity> prompt = openPrompt(first);
        // with its service gone for a moment, a tap does nothing
        ServiceConnection connection = ReflectionHelpers.getField(prompt.get(), "mServiceConnection");
        // Calling the connection's callbacks directly simulates the service dropping and returning
        // without unbinding the activity.
        connection.onServiceDisconnected(null);
        prompt.get().findViewById(R.id.btn_decline).performClick();
        // With no service bound, the decline click must leave the prompt open.
        assertFalse(prompt.get().isFinishing());
        // Reconnects with the binder that the service's onBind returns, as a real rebind would
        // deliver.
        connection.onServiceConnected(null, AppStart.wifiService.onBind(null));
        long second = send(peerFile("b.txt", 20));
        TransferRig.waitFor("the second notification", () -> TransferRig.notification(second) != null);
        // newIntent hands the second notification's intent to the prompt already on screen, as
        // tapping that notification would.
        prompt.newIntent(shadowOf(TransferRig.notification(second).contentIntent).getSavedIntent());
        AppStart.idle(100);
        // The second request must not be re-posted under id 0.
        assertNull(TransferRig.notification(0));
        // The re-posted notification carries the second batch's id in its file_id extra.
        assertEquals(second, shadowOf(TransferRig.notification(second).contentIntent).getSavedIntent()
                .getLongExtra("file_id", 0));
        answer(prompt, false, false);
        // The decline answers the first batch with 2, so the prompt keeps answering the request it
        // first showed.
        assertEquals(2, peerHears(first));
    }

    @Test
    public void blockedTrustedAndConfirmSettingsDecideWithoutAPromptAndThePromptCanRememberTheSender() throws IOException {
        File f = peerFile("n.txt", 10);
        // With confirmation off, the send is accepted without any prompt and the peer hears 0.
        PreferenceSetting.setConfirmReceive(rig.app, false);
        long id = send(f);
        assertEquals(0, peerHears(id));

        PreferenceSetting.setConfirmReceive(rig.app, true);
        id = send(f);
        // A plain decline does not remember the sender, so the next send prompts again.
        answer(openPrompt(id), false, false);
        assertEquals(2, peerHears(id));

        id = send(f);
        // Accepting with the remember box ticked puts the sender on the whitelist and shows a
        // toast.
        answer(openPrompt(id), true, true);
        assertEquals("Added to the whitelist", ShadowToast.getTextOfLatestToast());
        assertEquals(0, peerHears(id));

        id = send(f);
        assertEquals("a trusted sender is not asked about", 0, peerHears(id));

        ArrayList<UserInfo> trusted = new ArrayList<>();
        // loadWhiteList fills the list. Only the peer was added, so entry 0 is the peer, and
        // deleting it makes the next send prompt again.
        HistoryProvider.loadWhiteList(rig.app, trusted);
        HistoryProvider.delete(rig.app, trusted.get(0));
        id = send(f);
        // Declining with remember ticked blocks the sender.
        answer(openPrompt(id), true, false);
        assertEquals("Added to the blacklist", ShadowToast.getTextOfLatestToast());
        assertEquals(2, peerHears(id));

        id = send(f);
        // A blocked sender is refused with 2 and no notification is posted for the batch.
        assertEquals(2, peerHears(id));
        assertNull("a blocked sender is not asked about", TransferRig.notification(id));
    }

    @Test
    public void filesLandInTheirTypesFolderAndATakenNameGetsANumber() throws IOException {
        // Confirmation is turned off so the batch is accepted without a prompt.
        PreferenceSetting.setConfirmReceive(rig.app, false);
        // notes.txt is created first with one byte, so the incoming notes.txt finds its name
        // taken.
        File taken = new File(Config.getOtherStoragePath(rig.app) + "notes.txt");
        taken.getParentFile().mkdirs();
        Files.write(taken.toPath(), new byte[] {1});
        long id = send(peerFile("pic.jpg", 100), peerFile("song.mp3", 200), peerFile("tool.apk", 300),
                peerFile("notes.txt", 400));
        assertEquals(0, peerHears(id));
        // Each file goes to its type's folder: jpg to images, mp3 to audio, apk to apps and txt to
        // other. The taken name gets "(0)" before its extension.
        assertEquals(Arrays.asList(Config.getImageStoragePath(rig.app) + "pic.jpg",
                Config.getAudioStoragePath(rig.app) + "song.mp3",
                Config.getAppStoragePath(rig.app) + "tool.apk",
                Config.getOtherStoragePath(rig.app) + "notes(0).txt"),
                rig.doneRow(id).fileUri);
        assertEquals(400, new File(Config.getOtherStoragePath(rig.app) + "notes(0).txt").length());
        // The existing one-byte file is left as it was.
        assertEquals(1, taken.length());
        // A batch of four files is summed up as a count rather than a name.
        assertEquals("4 files", TransferRig.shown(TransferRig.notification(id), R.id.text));
    }

    @Test
    public void stoppingAReceiveEndsItOnBothSides() throws IOException {
        PreferenceSetting.setConfirmReceive(rig.app, false);
        // The gate makes the peer pause partway through the body. With 16 MiB to send, the
        // transfer is still running when the stop arrives.
        rig.peer.gate = new CountDownLatch(1);
        long id = send(peerFile("movie.mp4", 16 * 1024 * 1024));
        // The history row existing shows that the app has begun recording this receive.
        TransferRig.waitFor("the body to flow", () -> rig.peer.held && HistoryProvider.getSingleItem(rig.app, id) != null);

        AppStart.wifiService.stopReceivingFile(id);
        HistoryData row = rig.doneRow(id);
        assertFalse(row.success);
        // A receive stopped from the service is recorded as failed with status 9.
        assertEquals(9, row.status);
        assertEquals("Receiving failed", TransferRig.shown(TransferRig.notification(id), R.id.title));
        // Releasing the gate lets the peer go on writing and find the receive closed; it then ends
        // with 5.
        rig.peer.gate.countDown();
        assertEquals(5, peerHears(id));
    }
}
