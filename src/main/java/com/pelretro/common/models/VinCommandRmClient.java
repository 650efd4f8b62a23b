/*
 * Holds the settings of one VIN read command and builds MessagePack request frames. packEvent
 * writes the shared header and returns the open packer, so a caller such as packRemoveAllClients
 * can append its own fields before calling toByteArray.
 */
package com.pelretro.common.models;

import com.pelretro.common.rd.RDEventType;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

public class VinCommandRmClient {

    public static final String TAG = "VinCommandRmClient";

    public Transport transport;
    public Bus bus;
    public ArrayList<byte[]> requests;
    public ArrayList<String> dataLocation;
    public int dataOffset;
    public int dataSize;
    public String onTimeout, onError;

    public static byte[] packRemoveAllClients(boolean useMapServices) throws IOException {
        MessageBufferPacker msgPack = packEvent(RDEventType.kEventUserRemoveAllClients,  0);

        // These two booleans follow the header, so the receiver reads the event, the parameter,
        // the user id (always 1), a false flag, and then these two values, in that order.
        msgPack.packBoolean(useMapServices).packBoolean(false);

        return msgPack.toByteArray();
    }

    static MessageBufferPacker packEvent(RDEventType eventType, int parameter) throws IOException {
        MessageBufferPacker msgPack = MessagePack.newDefaultBufferPacker();

        msgPack.packInt(eventType.getRawValue())                // event type
               .packInt(parameter)                              // parameter specified for the event
               .packBigInteger(BigInteger.ONE)                  // user id
               .packBoolean(false);

        return msgPack;
    }
}
