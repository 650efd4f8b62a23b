/*
 * Frames commands as an 8-byte little-endian header (magic, command code, checksum, payload
 * length) followed by the payload. Outgoing packets are built with the first constructor and
 * serialised by toByteArray. The ByteBuffer constructor parses an incoming frame and throws
 * NotEnoughBytesException so a caller can wait for more data. Both sides run calcCsum over the
 * frame with the checksum slot set to 0xFFFF. The payload is a MessagePack sequence that the
 * unpack methods read by fixed field position, and that payloadUnpackDescr and unpacker turn into
 * log text.
 */
package com.pelretro.common.stm32;

import com.pelretro.common.rd.RDEventType;
import com.pelretro.common.rd.RDResult;
import com.pelretro.common.util.MLog;
import com.pelretro.common.util.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.json.JSONObject;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;

public class Stm32Packet
{

    /**
     * Thrown by the parsing constructor: NotEnoughBytes for an incomplete frame, UnknownCommand
     * for a bad magic, unknown code or out-of-range length, ChecksumMismatch for a failed sum.
     */
    public static class NotEnoughBytesException      extends Exception {}
    public static class UnknownCommandException     extends Exception {}
    public static class ChecksumMismatchException   extends Exception {}

    private static final short headerMagic = (short)0xCEBA;
    private static final short initialChecksum = (short)0xAA55;
    /**
     * Payload starts at this offset, and every frame length is the payload length plus 8.
     */
    private static final int HEADER_LENGTH = 8;
    
    private final Stm32CommandId commandId;
    private final byte[] payload;
    /**
     * Only assigned by the parsing constructor, which stores the received sum sign-extended from a
     * short; packets built for sending leave it 0, since toByteArray writes its sum into the byte
     * array instead.
     */
    private int checksum;

    /**
     * Keeps the given array as the payload; null is allowed and serialises as an empty payload.
     */
    public Stm32Packet(Stm32CommandId commandId_, byte[] payload_)
    {
        commandId = commandId_;
        payload = payload_;
    }

    /**
     * Expects the frame at index 0 and treats position() as the number of bytes received so far;
     * every read is absolute, so the position is never moved. Switching the buffer to
     * little-endian affects the caller's buffer. The command code is read as a short, so codes at
     * or above 0x8000 arrive negative and resolve to eCmdUnknown.
     */
    public Stm32Packet(ByteBuffer bulk) throws NotEnoughBytesException, UnknownCommandException, ChecksumMismatchException
    {
        bulk.order(ByteOrder.LITTLE_ENDIAN);

        // 0-1: header

        if (bulk.position()<HEADER_LENGTH) throw new NotEnoughBytesException();

        // 2-3: id
        short header = bulk.getShort(0);
        commandId = Stm32CommandId.fromRaw(bulk.getShort(2));

        if ((header!=headerMagic) || (commandId==Stm32CommandId.eCmdUnknown))
            throw new UnknownCommandException();

        // 4-5: checksum
        checksum = bulk.getShort(4);
        // 6-7: len
        short payloadLen = bulk.getShort(6);
        int packetLen = payloadLen + HEADER_LENGTH;

        // A negative value means the length's high bit was set, since getShort sign-extends; such
        // frames, and ones over 4608, count as unknown commands rather than incomplete ones.
        if ((payloadLen<0) || (payloadLen>4608))  {
            MLog.d("BT","Stm32Packet:  WRONG PAYLOAD LEN" + payloadLen);
            throw new UnknownCommandException();
        }


        // Only after the header checks does a short frame become NotEnoughBytes; any bytes past
        // packetLen are ignored by this packet.
        if(bulk.position()<packetLen) throw new NotEnoughBytesException();
        // extract payload
        payload = Utils.sliceByteBuffer(bulk.array(), HEADER_LENGTH, payloadLen);
        // cut packet
        byte[] packetBytes = Utils.sliceByteBuffer(bulk.array(), 0, packetLen);
        // the checksum field counts as 0xFFFF when the sum is calculated
        packetBytes[4] = -1;
        // Setting both bytes to 0xFF makes the parser sum the same bytes that toByteArray summed,
        // because its checksum slot still held the 0xFFFF placeholder at that point.
        packetBytes[5] = -1;

        int calculatedSum = calcCsum(packetBytes);

        // Both sides are shorts widened to int with sign extension, so they are equal exactly when
        // the 16-bit sums match. eCmdBtlInit frames are accepted whatever their checksum.
        if ((calculatedSum!= checksum) && (commandId!=Stm32CommandId.eCmdBtlInit)){
            throw new ChecksumMismatchException();
        }
    }

    /**
     * Starts at 0xAA55 and, for each little-endian 16-bit word, XORs it in and shifts left by one,
     * keeping 16 bits. An odd final byte is never included, and an empty array returns 0xAA55.
     * Example: bytes 01 00 give 0xAA55 ^ 0x0001 = 0xAA54, shifted to 0x54A8.
     */
    private static short calcCsum(byte[] pData) {
        short currentSum = initialChecksum;
        int lastIndex = pData.length - 1;

        for (int i = 0; i < lastIndex; i += 2) {
            short i16=(short)((pData[i] & 0x000000FF) + ((pData[i + 1] & 0x000000FF) << 8));

            currentSum = (short)(currentSum  ^ i16);
            currentSum = (short)(currentSum << 1);
        }

        return currentSum;
    }

    /**
     * Result length equals getLength(). Example: eCmdBtlInit with no payload starts as BA CE 02 01
     * FF FF 00 00. The sum over those words runs 0xC9DE, 0x91B8, 0xDC8E, 0xB91C, so the final
     * frame is BA CE 02 01 1C B9 00 00.
     */
    public byte[] toByteArray()
    {
        int payloadSize = payload==null ?0 : payload.length;
        int sumOfLen = payloadSize + HEADER_LENGTH;

        ByteBuffer buffer = ByteBuffer.allocate(sumOfLen);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Header
        buffer.putShort(headerMagic);
        // CMD
        buffer.putShort((short) (commandId.getRawValue() & 0xFFFF));
        // Checksum placeholder
        buffer.putShort((short) 0xffff);
        // length
        buffer.putShort((short) (payloadSize  & 0xFFFF));
        // payload
        if (payloadSize>0)
            buffer.put(payload);

        // Summed while bytes 4-5 still hold 0xFFFF, matching the parser's substitution; the
        // absolute putShort then overwrites them without moving the position.
        buffer.putShort(4,(short)(calcCsum(buffer.array())&0xffff));


        return buffer.array();
    }

    public int getLength(){ return  (payload == null ? 0 : payload.length) + HEADER_LENGTH; }
    public Stm32CommandId getCommandId()  { return commandId; }
    public byte[] getPayload()  { return payload; }
    /**
     * Reads only the first MessagePack value, the event code.
     */
    public RDEventType unpackEventType() throws IOException {return RDEventType.fromRaw(MessagePack.newDefaultUnpacker(payload).unpackInt());}
    /**
     * Skips four values (three ints, then a boolean) and reads the fifth as an event type, which
     * in the status layout that payloadUnpackDescr prints is the reported sub-event. Each unpack
     * method opens its own unpacker on the payload, so they can be called in any order.
     */
    public RDEventType unpackSrcEventType() throws IOException {
        MessageUnpacker messageUnpacker = MessagePack.newDefaultUnpacker(payload);
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackBoolean();
        return RDEventType.fromRaw(messageUnpacker.unpackInt());}
    /**
     * Same prefix as unpackSrcEventType plus the sub-event, then reads the sixth value as the
     * result code.
     */
    public RDResult unpackResultFromStatus() throws IOException {
        MessageUnpacker messageUnpacker = MessagePack.newDefaultUnpacker(payload);
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackBoolean();
        messageUnpacker.unpackInt();
        return RDResult.fromInt(messageUnpacker.unpackInt());
    }
    /**
     * Reads the fifth value, right after the four header values, as the result code.
     */
    public RDResult unpackResultFromMessage() throws IOException {
        MessageUnpacker messageUnpacker = MessagePack.newDefaultUnpacker(payload);
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackBoolean();
        return RDResult.fromInt(messageUnpacker.unpackInt());
    }

    /**
     * Skips the event code and handle and reads the third value, the one payloadUnpackDescr treats
     * as the token.
     */
    public BigInteger unpackToken() throws IOException {
        MessageUnpacker messageUnpacker = MessagePack.newDefaultUnpacker(payload);
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        return messageUnpacker.unpackBigInteger();
    }

    /**
     * Skips the four header values and five more fields (int, BigInteger, int, BigInteger,
     * boolean), then returns the bytes of the following binary value.
     */
    public byte[] unpackBusMessage() throws IOException {
        MessageUnpacker messageUnpacker = MessagePack.newDefaultUnpacker(payload);
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackBoolean();

        messageUnpacker.unpackInt();
        messageUnpacker.unpackBigInteger();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackBigInteger();
        messageUnpacker.unpackBoolean();
        int bit_info_size = messageUnpacker.unpackBinaryHeader();
        byte[] result = new byte[bit_info_size];
        messageUnpacker.readPayload(result);

        return result;
    }

    /**
     * Skips the four header values and one int, then returns the sixth value, the same field that
     * unpackBusMessage skips as its first BigInteger.
     */
    public BigInteger unpackCanId() throws IOException {
        MessageUnpacker messageUnpacker = MessagePack.newDefaultUnpacker(payload);
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackInt();
        messageUnpacker.unpackBoolean();

        messageUnpacker.unpackInt();
        return messageUnpacker.unpackBigInteger();
    }

    /**
     * Picks the layout from the type of the first value: a string is logged and gives null, an
     * integer is read as one event, anything else as an array of encoded events. Any exception
     * while reading is logged and gives null.
     */
    public String payloadUnpackDescr()
    {
        MLog.e("guz", "payloadUnpackDescr: " + "___");
        StringBuilder builder = new StringBuilder();

        try
        {
            MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(payload);
            MLog.e("guz", "0: "+unpacker.getNextFormat().getValueType().toString());
            if(unpacker.getNextFormat().getValueType().isStringType()){
                String value = unpacker.unpackString();
                MLog.e("guz", "0: "+value);
                MLog.e("guz", "1: "+unpacker.getNextFormat().getValueType().toString());
                return null;
            }

            if(unpacker.getNextFormat().getValueType().isIntegerType()){
                int event = unpacker.unpackInt();
                RDEventType eventType = RDEventType.fromRaw(event);
                MLog.i("guz", "payloadUnpackDescr: " + eventType.name());

                // Returned before the rest of the header is read, showing the whole raw payload in
                // hex.
                if (eventType==RDEventType.kEventUserSetCompactMode)
                    return "CompactMode: " + Utils.hexStringFromBytes(payload);


                // Every other event starts with handle, token and top-priority flag; the token is
                // read only to step past it.
                int handle = unpacker.unpackInt();
                BigInteger token = unpacker.unpackBigInteger();
                boolean topPriority = unpacker.unpackBoolean();

                switch (eventType)
                {
                case kEventRdStatus:
                    int sub = unpacker.unpackInt();
                    RDEventType subType = RDEventType.fromRaw(sub);
                    int status = unpacker.unpackInt();
                    RDResult result = RDResult.fromInt(status);
                    // Example: handle 3, kEventRdStatus, sub-event kEventUserSendMessage gives
                    // "[3] Status_SendMessage: " followed by the result name without its kResult
                    // prefix.
                    builder.append('[').append(handle).append("] ").append(eventType.name().replace("kEventRd", "")).append('_').append(subType.name().replace("kEventUser", "")).append(": ").append(result.name().replace("kResult", ""));
                    break;


                case kEventUserSendMessage:
                    // Every field is read in order to keep the unpacker aligned, though only some
                    // of them are printed.
                    int busLine = unpacker.unpackInt();
                    int length = unpacker.unpackBinaryHeader();
                    byte[] busBytes = new byte[length];
                    unpacker.readPayload(busBytes);
                    int echo_time = unpacker.unpackInt();
                    int timeout = unpacker.unpackInt();
                    int transmit_count = unpacker.unpackInt();
                    boolean block_bus = unpacker.unpackBoolean();
                    int response_condition = unpacker.unpackInt();
                    int pending_timeout = unpacker.unpackInt();
                    int pending_count = unpacker.unpackInt();
                    int pending_fc_count = unpacker.unpackInt();
                    int maxTransmissionTime100 = unpacker.unpackInt();
                    int maxReceivingTime100 = unpacker.unpackInt();
                    int pending_state = unpacker.unpackInt();
                    builder.append('[').append(handle).append("] msg ").append(Utils.hexStringFromBytes(busBytes));

                    builder.append(", tout: ").append(timeout)
                           .append(", blockBus: ").append((block_bus))
                           .append(", responseCondition: ").append(response_condition)
                           .append(", pendingTimeout: ").append(pending_timeout)
                           .append(", pendingAllowedNumber: ").append(pending_count)
                           .append(", notify: ").append(pending_state);
                    break;

                // The unnamed reads step past fields that are not printed; %04x pads the id to at
                // least four hex digits, so 0x7E8 prints as 07e8.
                case kEventUserReceivedMessage:
                    unpacker.unpackInt();
                    int id = unpacker.unpackInt();
                    unpacker.unpackInt();
                    unpacker.unpackInt();
                    boolean echo = unpacker.unpackBoolean();
                    int binaryHeader = unpacker.unpackBinaryHeader();
                    byte[] msg = new byte[binaryHeader];
                    unpacker.readPayload(msg);
                    boolean extid = unpacker.unpackBoolean();

                    builder.append('[').append(handle).append("] busmsg");
                    builder.append("  (").append(String.format("%04x",id)).append("):  ");
                    builder.append(Utils.hexStringFromBytes(msg));
                    if (echo) builder.append(" THIS MESSAGE IS ECHO. QMANDER SHOULD BE FIXED! (.notify must be 0)");
                    break;

                case kEventUserCreateClient:
                    int lineType = unpacker.unpackInt();
                    builder.append('[').append(handle).append("] ").append("createClient ");
                    // Only line types 6 and 7 carry the rate, ids, pin number and delay read
                    // below; other types print just "createClient" and leave the remaining values
                    // unread.
                    switch (lineType) {
                    case 6:
                    case 7:
                        int baudRate = unpacker.unpackInt();
                        int txId = unpacker.unpackInt();
                        int rxId = unpacker.unpackInt();
                        int fcId = unpacker.unpackInt();
                        int physicalLineNumber = unpacker.unpackInt();
                        int fcDelay = unpacker.unpackInt();
                        builder.append(String.format(Locale.getDefault(), "pins %X, ", (physicalLineNumber)));
                        builder.append(String.format(Locale.getDefault(), "  txId %X, ", (txId)));
                        builder.append(String.format(Locale.getDefault(), "rxId %X, ", (rxId)));
                        builder.append(String.format(Locale.getDefault(), "fcId %X, ", (fcId)));
                        builder.append(String.format(Locale.getDefault(), "fcDelay %d, ", (fcDelay)));
                        builder.append("  baud ").append(baudRate);
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    builder.append('[').append(handle).append("] ").append(eventType.name().replace("kEventUser", ""));
                    break;
                }
                if (topPriority)
                    builder.append("    ** TOP PRIORITY **");
                return builder.toString();
            }else{

                // Each array element is a binary blob holding its own encoded event; a second
                // unpacker reads only that event's header, and each element produces one line.
                int arrSize = unpacker.unpackArrayHeader();

                for(int i=0;i<arrSize;i++)
                {
                    int msgSize = unpacker.unpackBinaryHeader();
                    byte[] msg = new byte[msgSize];
                    unpacker.readPayload(msg);

                    MessageUnpacker decoder2 = MessagePack.newDefaultUnpacker(msg);
                    RDEventType eventType = RDEventType.fromRaw(decoder2.unpackInt());
                    int handle = decoder2.unpackInt();
                    BigInteger token = decoder2.unpackBigInteger();
                    boolean topPriority = decoder2.unpackBoolean();

                    builder.append('[').append(handle).append("] ").append(eventType.name().replace("kEventUser", ""))
                           .append("               raw payload ").append(Utils.hexStringFromBytes(msg));
                    if (topPriority)
                        builder.append("    ** TOP PRIORITY **");

                    builder.append("\n");
                }
                return builder.toString();
            }

        } catch (Exception ignored)
        {
            MLog.e("RD", "could not unpack");
        }

        return null;
    }

    @Override public String toString()
    {
        return "Stm32Packet " + commandId + " payload:" + Utils.hexStringFromBytes(payload);
    }

    /**
     * Walks every remaining value and logs them as one JSON object keyed "[n] type", where n
     * counts top-level values. Array elements are not nested: the header records the size and the
     * elements follow as later entries. Map values must be binary blobs decoded as event headers
     * and stored under their string keys. An exception stops the walk, but the entries gathered so
     * far are still logged.
     */
    public void unpacker(MessageUnpacker unpacker) {
        JSONObject jsonObject = new JSONObject();
        try {
            int counter = 0;
            while(unpacker.hasNext()){
                switch (unpacker.getNextFormat().getValueType()){
                    case NIL:{
                        unpacker.unpackNil();
                        jsonObject.put("["+counter+"] nil", "nil");
                        break;
                    }
                    case BOOLEAN:{
                        boolean b = unpacker.unpackBoolean();
                        jsonObject.put("["+counter+"] boolean", b);
                        break;
                    }
                    case INTEGER:{
                        int i = unpacker.unpackInt();
                        jsonObject.put("["+counter+"] int", i);
                        break;
                    }
                    case FLOAT:{
                        float f = unpacker.unpackFloat();
                        jsonObject.put("["+counter+"] float", f);
                        break;
                    }
                    case STRING:{
                        String s = unpacker.unpackString();
                        jsonObject.put("["+counter+"] string", s);
                        break;
                    }
                    case BINARY:{
                        int sizeOfBytes = unpacker.unpackBinaryHeader();
                        byte[] bytes = new byte[sizeOfBytes];
                        unpacker.readPayload(bytes);
                        jsonObject.put("["+counter+"] binary", Utils.hexStringFromBytes(bytes));
                        break;
                    }
                    case ARRAY:{
                        int sizeOfArray = unpacker.unpackArrayHeader();
                        jsonObject.put("["+counter+"] array", sizeOfArray);
                        break;
                    }
                    case MAP:{
                        int sizeOfMap = unpacker.unpackMapHeader();
                        for(int i=0;i<sizeOfMap;i++) {
                            String key = unpacker.unpackString();

                            int msgSize = unpacker.unpackBinaryHeader();
                            byte[] msg = new byte[msgSize];
                            unpacker.readPayload(msg);

                            MessageUnpacker decoder2 = MessagePack.newDefaultUnpacker(msg);
                            RDEventType eventType = RDEventType.fromRaw(decoder2.unpackInt());
                            int handle = decoder2.unpackInt();
                            BigInteger token = decoder2.unpackBigInteger();
                            boolean topPriority = decoder2.unpackBoolean();
                            jsonObject.put(key, "[" + handle + "] " + eventType.name() + " token " + token + (topPriority ? "    ** TOP PRIORITY **" : ""));
                        }
                        break;
                    }
                    case EXTENSION:{
                        byte[] extension = unpacker.readPayload(unpacker.unpackExtensionTypeHeader().getLength());
                        jsonObject.put("["+counter+"] extension", Utils.hexStringFromBytes(extension));
                        break;
                    }
                }
                counter++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MLog.e("KUR","payloadUnpackDescr: "+jsonObject);
    }
}
