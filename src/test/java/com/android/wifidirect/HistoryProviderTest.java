/*
 * Exercises HistoryProvider's static API on the test's own database: transfer rows inserted,
 * listed newest first, refused under a reused id, partly updated by id and deleted; the user list
 * keeping one entry per device address, split by isBlocked; and the service closing rows left
 * unfinished when it is created.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.wifidirect.HistoryProvider.HistoryData;
import com.android.wifidirect.HistoryProvider.UserInfo;
import com.android.wifidirect.notification.NotificationCenter;
import com.android.wifidirect.service.WifiDirectService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The rules of HistoryProvider that the history page and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {
    private final Application app = AppStart.app();

    /** A row as NotificationCenter writes it when a transfer starts. */
    private static HistoryData started(long id, int action, String... names) {
        // Each file name adds one name, size, type and path entry, so the four lists stay as long
        // as fileCount.
        HistoryData d = HistoryData.obtain();
        d.id = id;
        d.action = action;
        d.photo = 3;
        d.userName = "Peer";
        d.userAddress = "02:00:00:00:00:22";
        d.fileCount = names.length;
        for (String n : names) {
            d.fileName.add(n);
            d.fileSize.add("1.00K");
            d.fileType.add("text/plain");
            d.fileUri.add("/sdcard/in/" + n);
        }
        return d;
    }

    private ArrayList<Long> ids() {
        final ArrayList<Long> ids = new ArrayList<Long>();
        // onDataLoaded fires once per row and onDone appends -1 as an end marker; the asserts that
        // read the list right after this returns expect loadData to have delivered everything by
        // then.
        HistoryProvider.loadData(app, new HistoryProvider.DataListener() {
            @Override
            public void onDataLoaded(HistoryData data) {
                ids.add(data.id);
            }

            @Override
            public void onDone() {
                ids.add(-1L);
            }
        });
        return ids;
    }

    @Test
    public void transfersAreStoredWithTheirFileListsUpdatedByIdAndDeleted() throws Exception {
        // An empty table yields only the end marker.
        assertEquals(Arrays.asList(-1L), ids());

        HistoryProvider.insert(app, started(1, 1, "a b.txt", "c.jpg"));
        // The 3 ms pause gives the second row a later insert time, so the listing order 2, 1 is
        // certain.
        Thread.sleep(3);
        HistoryProvider.insert(app, started(2, 0, "d.zip"));
        // a second insert under a used id is refused; the first row stays
        HistoryProvider.insert(app, started(2, 0, "other.zip"));
        assertEquals(Arrays.asList(2L, 1L, -1L), ids());

        HistoryData a = HistoryProvider.getSingleItem(app, 1);
        // The space in "a b.txt" checks that a name comes back whole from storage, with list order
        // kept.
        assertEquals(Arrays.asList("a b.txt", "c.jpg"), a.fileName);
        assertEquals(Arrays.asList("/sdcard/in/a b.txt", "/sdcard/in/c.jpg"), a.fileUri);
        assertEquals(2, a.fileCount);
        assertEquals("Peer", a.userName);
        assertFalse(a.done);
        assertEquals(Arrays.asList("d.zip"), HistoryProvider.getSingleItem(app, 2).fileName);

        // the end of a transfer: only done, success, status and progress change
        HistoryData end = HistoryData.obtain();
        end.id = 1;
        end.done = true;
        end.status = NotificationCenter.RECE_STATUS_PEER_STOPPED;
        // success stays false because end leaves it at its default; the 1 returned is the count of
        // rows matched by id.
        assertEquals(1, HistoryProvider.update(app, end));
        a = HistoryProvider.getSingleItem(app, 1);
        assertTrue(a.done);
        assertFalse(a.success);
        assertEquals(NotificationCenter.RECE_STATUS_PEER_STOPPED, a.status);
        assertEquals(Arrays.asList("a b.txt", "c.jpg"), a.fileName);
        assertEquals("Peer", a.userName);
        // An id with no row updates nothing, and getSingleItem gives null for it.
        end.id = 99;
        assertEquals(0, HistoryProvider.update(app, end));
        assertNull(HistoryProvider.getSingleItem(app, 99));

        // clearing takes the finished rows only
        HistoryProvider.deleteAll(app);
        assertEquals(Arrays.asList(2L, -1L), ids());
        // delete by item removes even an unfinished row.
        HistoryProvider.delete(app, HistoryProvider.getSingleItem(app, 2));
        assertEquals(Arrays.asList(-1L), ids());
    }

    @Test
    public void theUserListKeepsOneEntryPerDeviceInItsList() {
        UserInfo u = new UserInfo();
        u.macAddress = "02:00:00:00:00:33";
        u.userName = "First";
        u.isBlocked = true;
        HistoryProvider.insert(app, u);
        UserInfo quoted = new UserInfo();
        // The quote in the address checks that such an address is stored, found and updated like
        // any other.
        quoted.macAddress = "02:00:'00:00:00:44";
        quoted.userName = "Trusted";
        HistoryProvider.insert(app, quoted);
        // the same device again replaces its entry
        u.userName = "Renamed";
        u.userPhoto = 4;
        HistoryProvider.insert(app, u);

        ArrayList<UserInfo> black = new ArrayList<UserInfo>();
        ArrayList<UserInfo> white = new ArrayList<UserInfo>();
        // isBlocked decides the list: u goes to the black list and the unblocked quoted entry to
        // the white one.
        HistoryProvider.loadBlackList(app, black);
        HistoryProvider.loadWhiteList(app, white);
        assertEquals(1, black.size());
        assertEquals("Renamed", black.get(0).userName);
        assertEquals(4, black.get(0).userPhoto);
        assertEquals(1, white.size());
        assertEquals("02:00:'00:00:00:44", white.get(0).macAddress);

        quoted.isBlocked = true;
        // Updating by address moves quoted to the black list; deleting u then leaves it the only
        // blocked entry and the white list empty.
        assertEquals(1, HistoryProvider.update(app, quoted));
        HistoryProvider.delete(app, u);
        black.clear();
        white.clear();
        HistoryProvider.loadBlackList(app, black);
        HistoryProvider.loadWhiteList(app, white);
        assertEquals(1, black.size());
        assertEquals("Trusted", black.get(0).userName);
        assertTrue(white.isEmpty());
    }

    @Test
    public void transfersLeftUnfinishedAreClosedWhenTheServiceStarts() {
        HistoryProvider.insert(app, started(7, 1, "half.txt"));
        HistoryData done = started(8, 0, "whole.txt");
        done.done = true;
        done.success = true;
        HistoryProvider.insert(app, done);

        // Creating the service is enough to close row 7 as done, unsuccessful and marked
        // STATUS_APP_EXCEPTION, while row 8, already done, keeps success and status 0.
        ServiceController<WifiDirectService> service = Robolectric.buildService(WifiDirectService.class).create();
        try {
            HistoryData half = HistoryProvider.getSingleItem(app, 7);
            assertTrue(half.done);
            assertFalse(half.success);
            assertEquals(NotificationCenter.STATUS_APP_EXCEPTION, half.status);
            HistoryData whole = HistoryProvider.getSingleItem(app, 8);
            assertTrue(whole.success);
            assertEquals(0, whole.status);
        } finally {
            // Destroyed in finally so a failed assert does not leave the service running into the
            // next test.
            service.destroy();
        }
    }
}
