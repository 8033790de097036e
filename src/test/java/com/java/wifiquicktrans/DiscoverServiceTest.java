/*
 * Checks two pieces of device discovery that need no network. First, that the listener can be set
 * or cleared around start and stop without error. Second, that a serialized DeviceDescription
 * survives a round trip, while a truncated copy fails to read with an IOException.
 */
package com.java.wifiquicktrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Discovery's own parts, without a network. */
public class DiscoverServiceTest {

    @Test
    public void aListenerCanBeSetBeforeStartAndAfterStop() {
        DeviceDescription me = new DeviceDescription();
        me.ipAddress = "127.0.0.1";
        me.netMask = "255.255.255.0";
        DiscoverService discover = new DiscoverService(me, true, "127.0.0.1");
        // Set before start and set to null after stop; the test passes if none of these calls
        // throws.
        discover.setListener(devices -> { });
        discover.start();
        discover.stop();
        discover.setListener(null);
    }

    @Test
    public void aTruncatedDescriptionFailsAsAnIoError() throws IOException, ClassNotFoundException {
        DeviceDescription d = new DeviceDescription();
        d.name = "Ann";
        d.macAddress = "02:00:00:00:00:0a";
        d.photo = 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(d);
        }
        byte[] whole = bytes.toByteArray();
        DeviceDescription back = (DeviceDescription) new ObjectInputStream(new ByteArrayInputStream(whole)).readObject();
        assertEquals("Ann", back.name);
        assertEquals(3, back.photo);
        try {
            // Drops the last 12 bytes, so the stream ends inside the object and reading must throw
            // rather than return a partial description.
            new ObjectInputStream(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 12))).readObject();
            fail("read a cut description");
        } catch (IOException expected) {
            // the stream ended inside it
        }
    }
}
