/*
 * Checks Stm32Packet framing with Robolectric. One test builds a packet, checks the header and
 * payload bytes, and parses it back from a buffer as if it had been received. The other shows that
 * a changed payload byte, a wrong magic byte and a truncated packet each raise their own
 * exception.
 */
package com.pelretro.common.stm32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class Stm32PacketTest {

    /**
     * The buffer is left unflipped, with its position just after the copied bytes, which is how
     * these tests give received data to the constructor.
     */
    private static ByteBuffer received(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put(bytes);
        return buffer;
    }

    @Test
    public void aPacketIsFramedAndReadBack() throws Exception {
        byte[] bytes = new Stm32Packet(Stm32CommandId.eCmdGetIfaceId, new byte[]{1, 2, 3}).toByteArray();

        // magic CEBA, id 0502, checksum, length 3, all little-endian, then the payload
        assertEquals(11, bytes.length);
        assertArrayEquals(new byte[]{(byte) 0xBA, (byte) 0xCE, 0x02, 0x05}, java.util.Arrays.copyOf(bytes, 4));
        // Bytes 4 and 5, the checksum, are skipped; length 3 is written as 3, 0 before the
        // payload, so 8 header bytes plus 3 give 11.
        assertArrayEquals(new byte[]{3, 0, 1, 2, 3}, java.util.Arrays.copyOfRange(bytes, 6, 11));

        Stm32Packet read = new Stm32Packet(received(bytes));
        assertEquals(Stm32CommandId.eCmdGetIfaceId, read.getCommandId());
        assertArrayEquals(new byte[]{1, 2, 3}, read.getPayload());
        assertEquals(11, read.getLength());
    }

    @Test
    public void badOrShortInputIsRefused() {
        byte[] bytes = new Stm32Packet(Stm32CommandId.eCmdDiagReadVer, new byte[]{2, 30}).toByteArray();

        byte[] corrupted = bytes.clone();
        // Index 8 is the first payload byte of this 10-byte packet, so the data changes but the
        // stored checksum does not.
        corrupted[8] = 7;
        assertThrows(Stm32Packet.ChecksumMismatchException.class, () -> new Stm32Packet(received(corrupted)));

        byte[] badMagic = bytes.clone();
        // A wrong magic byte is reported as UnknownCommandException.
        badMagic[0] = 0;
        assertThrows(Stm32Packet.UnknownCommandException.class, () -> new Stm32Packet(received(badMagic)));

        // The header still announces 2 payload bytes, but only 1 arrives.
        byte[] partial = java.util.Arrays.copyOf(bytes, bytes.length - 1);
        assertThrows(Stm32Packet.NotEnoughBytesException.class, () -> new Stm32Packet(received(partial)));
    }
}
