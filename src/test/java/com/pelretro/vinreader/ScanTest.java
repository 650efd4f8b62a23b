/*
 * Three checks. ScanActivity opened without a brand finishes on back. An odometer result adds no
 * VIN text to the session. A VinCommand's RPC v3 payload is a MessagePack array whose header count
 * matches the binary elements that follow.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelretro.common.models.Bus;
import com.pelretro.common.models.Transport;
import com.pelretro.vinreader.activities.ScanActivity;
import com.pelretro.vinreader.models.VinCommand;
import com.pelretro.vinreader.models.VinSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** The parts of the scan that run without the brands' command files. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Before
    public void setUp() {
        Phone.ready();
    }

    @Test
    public void aScreenOpenedWithoutABrandGoesBackAndCloses() {
        // No intent extras are given, so no brand is given.
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();

        scan.get().onBackPressed();
        assertTrue(scan.get().isFinishing());
        // The controller is taken through pause, stop and destroy so the activity ends its
        // lifecycle inside the test.
        scan.pause().stop().destroy();
    }

    @Test
    public void anOdometerResultHoldsNoVinText() {
        VinSession session = new VinSession("Fiat");
        // The value is the number 12345.0 rather than text, so the last module's text size is 0.
        session.createVinResult(BigInteger.valueOf(0x7E0), "Dashboard", "Odometer", 12345.0);

        assertEquals(0, session.sizeOfTextInLastModule());
    }

    @Test
    public void aCommandPacksAsManyElementsAsItsArrayHeaderCounts() throws Exception {
        VinCommand command = new VinCommand();
        // Fields are set directly: ISO15765 with tx 0x7E0 and rx 0x7E8, on CAN channel 6 at speed
        // 500, with one request of two bytes.
        command.transport = new Transport(new JSONObject("{\"protocol\":\"ISO15765\",\"diagAddress\":\"00\",\"txCanID\":\"0x7E0\",\"rxCanID\":\"0x7E8\"}"));
        command.bus = new Bus(new JSONObject("{\"canChannel\":6,\"canSpeed\":500}"), command.transport.protocol);
        command.requests = new ArrayList<>(List.of(new byte[]{0x09, 0x02}));

        // The payload is read as an array header followed by exactly that many binary elements. An
        // extra element would leave hasNext true, and too few would throw while reading, so both
        // mismatches fail.
        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(command.toRpcV3(0));
        int elements = unpacker.unpackArrayHeader();
        for (int i = 0; i < elements; i++)
            unpacker.readPayload(unpacker.unpackBinaryHeader());

        // Remove all clients, create the client, send the request.
        assertEquals(3, elements);
        assertFalse(unpacker.hasNext());
    }
}
