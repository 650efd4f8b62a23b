/*
 * Builds one diagnostic read command and serializes it with MessagePack for the device. It is
 * built either from a brand's JSON command entry plus the module file that entry names, or from
 * one protocol of an odometer module. toRpcV3 packs into one array a remove-all-clients event, an
 * optional broadcast filter, a create-client event and one send-message event per step, while
 * toKwp1281 returns only the create-client payload. Events start with the header from packEvent,
 * except the KWP1281 connect payload, which is built on a fresh packer. getVinType and
 * timeoutIsValid read the same requests list after the exchange.
 */
package com.pelretro.vinreader.models;

import android.content.Context;

import com.pelretro.common.models.Bus;
import com.pelretro.common.models.CarBrand;
import com.pelretro.common.models.Transport;
import com.pelretro.common.models.VinCommandRmClient;
import com.pelretro.common.rd.RDEventType;
import com.pelretro.common.rd.RDMessageTypes;
import com.pelretro.common.rd.RDProtocolType;
import com.pelretro.common.util.MLog;
import com.pelretro.common.util.Utils;
import com.pelretro.common.util.VinReaderUtils;
import com.pelretro.vinreader.odo.OdoModule;
import com.pelretro.vinreader.odo.OdoRequest;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

/**
 * VIN class which represents VIN reading command
 */

public class VinCommand {

    public static final String TAG = "VinCommand";

    /**
     * Counts calls to timeoutIsValid; nothing in this class resets it, so the count lasts as long
     * as the command object.
     */
    private int numTimeouts = 0;
    /**
     * Taken from the optional "broadcast" flag of the module JSON; when set, toRpcV3 adds an extra
     * filter event and the CAN connect payload marks the client as an ISO-TP broadcaster.
     */
    private boolean isIso15765Broadcaster = false;
    /**
     * Only the JSON constructor sets this; getVinType reads its folderName.
     */
    private CarBrand carBrand;

    public String configurationFile;
    public String moduleName;
    public String moduleDisplayName;
    public ArrayList<byte[]> requests;
    public Transport transport;
    public Bus bus;
    /**
     * These and the fields down to onError are copied from the same-named keys of the command
     * JSON; this class only stores them.
     */
    public int dataOffset;
    public int dataSize;

    public ArrayList<String> dataLocation;
    public String onPass;
    public String onTimeout;
    public String onError;
    /**
     * Used as the delay of init and normal send messages; 0 unless the JSON sets
     * "delayBeforeExec".
     */
    private int delayBeforeExec;
    /**
     * Sent as the repeat count in the options of every message; 0 unless the JSON sets
     * "numRepeat".
     */
    private int numRepeat;
    /**
     * True only for commands built from an OdoModule.
     */
    public boolean isOdoCommand = false;


    /**
     * Leaves every field at its default, so requests, transport and bus stay null until assigned.
     */
    public VinCommand() {

    }

    public boolean isIso15765Broadcaster() {
        return isIso15765Broadcaster;
    }

    /**
     * Walks the command JSON once: known keys fill fields, keys starting with "-" are skipped, and
     * any other key is taken as the module configuration name, whose value holds the requests. The
     * module JSON is then loaded from assets; a missing "name", "transport" or "bus" throws
     * JSONException, while "broadcast" and "displayName" are optional.
     */
    public VinCommand(CarBrand carBrand, JSONObject json, Context context) throws JSONException, IOException {
        this.carBrand = carBrand;
        numRepeat = 0;
        delayBeforeExec = 0;

        dataLocation = new ArrayList<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            switch (key) {
                case "dataLocation":
                    JSONArray array = json.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is stored through toString, so numeric entries are kept as
                        // their text form.
                        dataLocation.add(array.get(i).toString());
                    }
                    continue;
                case "dataOffset":
                    dataOffset = json.getInt(key);
                    continue;
                case "dataSize":
                    dataSize = json.getInt(key);
                    continue;
                case "delayBeforeExec":
                    delayBeforeExec = json.getInt(key);
                    continue;
                case "numRepeat":
                    numRepeat = json.getInt(key);
                    continue;
                case "onPass":
                    onPass = json.getString(key);
                    continue;
                case "onTimeout":
                    onTimeout = json.getString(key);
                    continue;
                case "onError":
                    onError = json.getString(key);
                    continue;
                default:
                    // A leading dash makes the key neither a field nor a module name.
                    if (key.startsWith("-"))
                        continue;

                    // Else - most probably this is the module JSON so setup this object
                    this.requests = new ArrayList<>();
                    // Requests are separated by a literal pipe (escaped because split takes a
                    // regex), so "1A88|2290" yields two byte arrays; each module key replaces the
                    // list, so with several such keys only the last one iterated remains.
                    String[] splitHex = json.getString(key).split("\\|");

                    for (String hex : splitHex) {
                        byte[] bytes = Utils.bytesFromHexString(hex);
                        this.requests.add(bytes);
                    }

                    // The key itself names the module file; the brand maps it to an asset path.
                    configurationFile = key;
                    String location = carBrand.getJSONLocationFor(key);
                    JSONObject deviceJson = VinReaderUtils.loadJsonFromAssets(context, location);

                    moduleName = deviceJson.getString("name");

                    // An absent "broadcast" keeps the false default.
                    if (deviceJson.has("broadcast")) {
                        isIso15765Broadcaster = deviceJson.getBoolean("broadcast");
                    }

                    try {
                        moduleDisplayName = deviceJson.getString("displayName");
                    } catch (JSONException e) {
                        // missing "displayName", don't worry about it
                    }

                    // Bus needs the transport's protocol, so transport must be built first.
                    this.transport = new Transport(deviceJson.getJSONObject("transport"));
                    this.bus = new Bus(deviceJson.getJSONObject("bus"), this.transport.protocol);
            }
        }
    }

    /**
     * Builds a command from the requests of one protocol entry of an odometer module; the display
     * name equals the module name and the client name becomes configurationFile.
     */
    public VinCommand(OdoModule odoModule, int protocolIndex) {
        isOdoCommand = true;

        moduleName = odoModule.getName();
        moduleDisplayName = odoModule.getName();
        configurationFile = odoModule.getClient();

        // transport, bus
        this.transport = odoModule.getTransport();
        this.bus = odoModule.getBus();

        // requests
        requests = new ArrayList<>();
        // A null protocol list or an index past its end leaves requests empty rather than
        // throwing.
        if (odoModule.getProtocols() != null && protocolIndex < odoModule.getProtocols().size()) {
            for (OdoRequest odoRequest : odoModule.getProtocols().get(protocolIndex).getRequests()) {
                String payload = odoRequest.getPayload();
                // A payload may hold several pipe-separated requests, all appended in order; empty
                // payloads only log a warning.
                if (payload != null && !payload.isEmpty()) {
                    String[] splitHex = payload.split("\\|");
                    for (String hex : splitHex) {
                        byte[] bytes = Utils.bytesFromHexString(hex);
                        requests.add(bytes);
                    }
                } else {
                    MLog.w(TAG, "OdoRequest.payload is null or empty");
                }
            }
        }
    }

    /**
     * Ford VINs need to be checked for valid response
     */
    public static boolean fordVinBytesAreCorrect(byte[] result) {
        // Only responses beginning 62 DE 00 are checked; shorter or other responses pass.
        if (result.length < 3 || result[0] != 0x62 || result[1] != (byte)0xDE || result[2] != 0x00) {
            return true; // not a VIN response, nothing to check
        }

        // Takes the bytes after the three-byte header as the VIN text, e.g. 62 DE 00 followed by
        // "ABC123" gives "ABC123".
        final byte[] vinBuffer = Utils.sliceByteBuffer(result, 3, result.length - 3);
        String vin = new String(vinBuffer, StandardCharsets.UTF_8);
        // The pattern allows only ASCII letters and digits; a response of exactly three bytes
        // leaves an empty string, which still matches because of the star.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]*$", 0);
        Matcher matcher = pattern.matcher(vin);
        return matcher.matches();
    }

    /**
     * Falls back to moduleName when the module JSON had no displayName.
     */
    public String getModuleDisplayName() {
        if(moduleDisplayName != null)
            return moduleDisplayName;
        return moduleName;
    }

    @Override
    public String toString() {
        // Needs transport, requests and bus to be set.
        String res = "file: "+ configurationFile + ",  module: " + getModuleDisplayName() + ",  txId: " + transport.can_txCanId +",  requests("+requests.size()+")[";
        for (int i = 0; i < requests.size(); i++) {
            res += Utils.hexStringFromBytes(requests.get(i));
            if (i != requests.size() - 1)
                res += ", ";
        }
        res += "],   canSpeed: "+ bus.canSpeed + ", canChannel: "+ bus.canChannel + ", canResistor: "+ bus.canResistor;
        return res;
    }

    //region Communication port functions

    public byte[] toKwp1281() throws IOException {
        // Uses client 0 and returns the bare create-client payload, with no remove-all, filter or
        // message events around it.
        return packClientConnect(0);
    }

    /**
     * Packs the whole setup for one client into a single MessagePack array of binaries: clients
     * are cleared first, then the client is connected, then the messages follow.
     */
    public byte[] toRpcV3(int client) throws IOException {
        byte[] disconnect = VinCommandRmClient.packRemoveAllClients(false);
        byte[] connect = packClientConnect(client);
        ArrayList<byte[]> sends = packSendMessages(client);

        // The array header must equal the number of binaries packed below; a broadcaster with
        // three send messages gives 2 + 1 + 3 = 6.
        MessageBufferPacker outPacker = MessagePack.newDefaultBufferPacker();
        // One element each: remove-all-clients, the optional filter, client connect, every message.
        outPacker.packArrayHeader(2 + (isIso15765Broadcaster ? 1 : 0) + sends.size())
                .packBinaryHeader(disconnect.length).addPayload(disconnect);
        if(isIso15765Broadcaster){
            // Packed between the remove-all and connect events; address 0xF100 and mask 0xFF00 are
            // passed as given.
            byte[] additionalFiltersBuffer = setAdditionalFilters(client, 0xf100, 0xff00);
            outPacker.packBinaryHeader(additionalFiltersBuffer.length).addPayload(additionalFiltersBuffer);
        }
        outPacker.packBinaryHeader(connect.length).addPayload(connect);

        for (byte[] dataMsg : sends) {
            outPacker.packBinaryHeader(dataMsg.length).addPayload(dataMsg);
        }

        return outPacker.toByteArray();
    }

    /**
     * Appends the value 1, then the address and the mask, after the set-additional-filter event
     * header.
     */
    public byte[] setAdditionalFilters(int clientNo, int address, int mask) throws IOException {
        MessageBufferPacker packer = packEvent(RDEventType.kEventUserSetAdditionalFilter, clientNo);
        packer.packInt(1).packInt(address).packInt(mask);
        return packer.toByteArray();
    }

    /**
     * Builds the create-client payload for the transport's protocol: KWP1281, other K-line
     * protocols, or CAN for everything else. The K-line branches need bus.kLineBaudrate to hold
     * exactly four semicolon-separated integers, and KWP1281 also needs at least one request;
     * otherwise IOException is thrown.
     */
    public byte[] packClientConnect(int clientNo) throws IOException {

        MessageBufferPacker packer = packEvent(RDEventType.kEventUserCreateClient, clientNo);

        if (transport.protocol == RDProtocolType.eKWP1281) {

            String[] link15COM = bus.kLineBaudrate.split(";");

            // With "1;5;2;25", index 0 gives baudId 1 and index 2 gives diagBaud 2 here; a
            // non-numeric field makes parseInt throw NumberFormatException.
            if (link15COM.length != 4) {
                throw new IOException();
            }

            if (requests.size() == 0) {
                throw new IOException();
            }


            // Replaces the event packer with a fresh one, so the KWP1281 payload carries no
            // packEvent header, unlike the other branches.
            packer = MessagePack.newDefaultBufferPacker();

            // The diagnostic address is parsed as one unsigned byte; the timing values after the
            // baud fields are fixed.
            packer.packInt(Utils.hexStringToUInt8(transport.diagAddress))
                    .packInt(bus.kLineObdPin)
                    .packInt(Integer.parseInt(link15COM[0])) // baudId
                    .packInt(Integer.parseInt(link15COM[2])) // diagBaud
                    .packInt(0)     //(tpInterByteTimeMs)
                    .packInt(25)    //(tpRecoveryTimeMs)
                    .packInt(1)     //(tpAckTimeoutMs)
                    .packInt(300)   //(tpTimeoutMs)
                    .packInt(25)    //(tpByteTimeMs)
                    .packInt(20)    //(rpcInterMessageTimeMs)
                    .packInt(30)    //(rpcMessageTimeMs)
                    .packInt(301);  //(interFrameTimeMs)

            //Only add first request, rest of them are handled by kEventCreateMessage
            byte[] initMessage = requests.get(0);
            packer.packBinaryHeader(initMessage.length).addPayload(initMessage);

        } else if (transport.protocol.isKline()) {

            // Same four-field rule as KWP1281; with "1;5;2;25" this branch sends baudId 1,
            // Fast2000 value 2, inter-byte time 5 and wait-before-fast-init 25.
            String[] link15COM = bus.kLineBaudrate.split(";");

            if (link15COM.length != 4) {
                throw new IOException();
            }

            // A leading 0 here versus 1 in the CAN branch tells the two connect layouts apart.
            packer.packInt(0)
                    .packInt(transport.protocol.getRawValue())
                    .packBoolean(false)
                    .packInt(Integer.parseInt(link15COM[0])) // baudId
                    .packInt(Utils.hexStringToUInt8(transport.iso14230_txId))
                    .packInt(Utils.hexStringToUInt8(transport.iso14230_rxId))
                    .packInt(bus.kLineObdPin)
                    .packBoolean(false) // mUseCan1 - N/A
                    .packBoolean(false) // mUseKline91k

                    // Fast2000
                    .packInt(Integer.parseInt(link15COM[2]))

                    // Legacy Vin Reader values
                    .packInt(Integer.parseInt(link15COM[1])) //(interByteTimeMs)
                    .packInt(Integer.parseInt(link15COM[3])); //(waitBeforeFastInitMs)


        } else {
            // The three CAN IDs come from hex strings in the transport.
            int txId = Utils.hexStringToInt(transport.can_txCanId);
            int fcId = Utils.hexStringToInt(transport.can_fcCanId);
            int rxId = Utils.hexStringToInt(transport.can_rxCanId);

            int pinPair = canChannelToPinPair(bus.canChannel);

            // A flow-control ID of 0, or one equal to the receive ID, falls back to the transmit
            // ID; tx 0x7E0, rx 0x7E8 and fc 0x7E8 send fc 0x7E0.
            if (fcId == 0 || fcId == rxId) {
                fcId = txId;
            }

            // The extended-ID flag is set when the transmit ID exceeds 0x7FF, the largest 11-bit
            // CAN identifier; ISO-TP block size, separation time and timeouts are fixed values.
            packer.packInt(1)       // type = CAN
                    .packInt(transport.protocol.getRawValue())
                    .packInt(bus.canSpeed) // canSpeedKbs
                    .packInt(txId)
                    .packInt(Utils.hexStringToInt(transport.can_rxCanId))
                    .packInt(fcId)
                    .packInt(pinPair)
                    .packInt(0) // resistor - N/A
                    .packBoolean(txId > 0x7FF)
                    .packBoolean(transport.can_extendedAddressing)
                    .packInt(Utils.hexStringToUInt8(transport.diagAddress))
                    .packBoolean(transport.can_padding)
                    .packInt(transport.can_paddingValue)
                    .packInt(10) // isoTpBsValue
                    .packInt(1000) // isoTpStValue
                    .packInt(0) // isoTpN_Cr
                    .packInt(1) // isoTpN_As
                    .packBoolean(isIso15765Broadcaster) // isoTpBroadcaster
                    .packBoolean(false); // isoTpFlowControlModeOverride
        }

        return packer.toByteArray();
    }

    /**
     * Builds the send-message events in order: at most one setup or wakeup message, one normal
     * message per request, then a TP2 disconnect. The first matching branch picks the wakeup:
     * TP2/TP1.6 setup, fast init, slow init, then raw CAN wakeup on channel 1. TP2 with two
     * requests gives four events.
     */
    public ArrayList<byte[]> packSendMessages(int client) throws IOException {
        ArrayList<byte[]> sends = new ArrayList<>();

        // The setup data is the diagnostic address hex with "00" appended.
        if (transport.protocol == RDProtocolType.eTp2 || transport.protocol == RDProtocolType.eTp1_6) {
            sends.add(packMessage(client,
                            transport.protocol == RDProtocolType.eTp2 ? RDMessageTypes.kMessageTp2Setup : RDMessageTypes.kMessageTp1_6Setup,
                            Utils.bytesFromHexString(transport.diagAddress + "00"), 20, 300
                    )
            );
        } else if (bus.kLineWakeup.equalsIgnoreCase("fast")) {
            // Reached only for protocols other than TP2/TP1.6, and needs bus.kLineWakeup to be
            // non-null, since equalsIgnoreCase is called on it.
            sends.add(packMessage(client, RDMessageTypes.kMessageFastInit, new byte[0], delayBeforeExec, 500));
        } else if (bus.kLineWakeup.equalsIgnoreCase("slow")) {
            byte[] addr = Utils.bytesFromHexString(transport.diagAddress);
            // Slow init carries the diagnostic address bytes as its data.
            sends.add(packMessage(client, RDMessageTypes.kMessageSlowInit, addr, delayBeforeExec, 500));
        } else if (bus.canChannel == 1) {
            sends.add(packMessage(client, RDMessageTypes.kMessageRawCanWakeup, new byte[0], 0, 300));
        }

        // Each request becomes a normal message with the command's delay and a timeout of 500.
        for (byte[] data : requests) {
            sends.add(packMessage(client, RDMessageTypes.kMessageNormal, data, delayBeforeExec, 500));
        }

        if (transport.protocol == RDProtocolType.eTp2) {
            sends.add(packMessage(client, RDMessageTypes.kMessageTp2Disconnect, new byte[0], 0, 10));
        }

        return sends;
    }

    /**
     * A message event is the send-message header, then the type, the data as binary, the delay and
     * the timeout, followed by the fixed option block; chart output is always disabled here.
     */
    byte[] packMessage(int client, RDMessageTypes type, byte[] data, int delay, int timeout) throws IOException {
        MessageBufferPacker packer = packEvent(RDEventType.kEventUserSendMessage, client);

        //Packing for kEventCreateMessage event
        packer.packInt(type.getRawValue())
                .packBinaryHeader(data.length).addPayload(data)
                .packInt(delay)
                .packInt(timeout);

        //Packing additional messages options for kEventCreateMessage event
        packer = addAdditionalMessageOptions(packer, false);

        return packer.toByteArray();
    }

    /**
     * Appends the options block to the given packer and returns that same packer; only numRepeat
     * and chartEnabled vary, and the rest are constants.
     */
    MessageBufferPacker addAdditionalMessageOptions(MessageBufferPacker packer, boolean chartEnabled) throws IOException {
        //Packing additional messages options for kEventCreateMessage event
        packer.packInt(numRepeat)   //(numRepeat)
                .packBoolean(false)                 //(excludeZeroPos)
                .packBoolean(chartEnabled)        //(chartEnabled)
                .packInt(500)       //(eStreamingIntervalMs)
                .packInt(5)         //(chartPackNum)
                .packInt(5)         //(chartSpacingNum)
                .packInt(500)       //(chartIntervalMs)
                .packInt(1000)      //(chartDurationMs)
                .packInt(0);        //update_rate (not available)
        return packer;
    }

    static MessageBufferPacker packEvent(RDEventType type, int clientNo) throws IOException {
        // Every event is packed with the clientNo so let's do that part separately
        // Beware, an event can have optional parameters that we don't pack here but where the packer is returned
        // at the calling location to be packed, this is intentional
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        // The header is always four values: event type, client number, BigInteger 1 and false.
        packer.packInt(type.getRawValue()).packInt(clientNo).packBigInteger(BigInteger.ONE).packBoolean(false);
        return packer;
    }
    //endregion


    /**
     * Helper that determines what type of VIN we have based on the last request used
     * @return the type of VIN we have
     */
    public String getVinType() {
        // With no requests, or for brands that are neither MB-prefixed folders nor BMW, the result
        // is an empty string.
        if(this.requests.size() > 0) {
            // Only the last request is inspected.
            byte[] vinRequest = requests.get(requests.size() - 1);

            if (carBrand.folderName.toLowerCase(Locale.ROOT).startsWith("mb")) {
                // -120 and -112 are the signed-byte forms of 0x88 and 0x90, so a last request of
                // 1A 88 or 22 xx 90 counts as the original VIN; any other last request on an MB
                // brand gives "current".
                if ((vinRequest.length == 2 && vinRequest[0] == 0x1A && vinRequest[1] == -120) ||
                        ((vinRequest.length == 3 && vinRequest[0] == 0x22 && vinRequest[2] == -112))) {
                    return "original";
                }

                return "current";
            } else if (carBrand.folderName.equalsIgnoreCase("BMW")) {
                if (vinRequest.length == 6 &&
                        vinRequest[0] == 0x23 && vinRequest[1] == 0x00) {
                    // The suffix is byte 3 divided by byte 5 as signed integers, e.g. bytes 0x0A
                    // and 0x02 give "user info field 5"; other BMW requests fall through to the
                    // empty string.
                    return "user info field " + vinRequest[3]/vinRequest[5];
                }
            }
        }

        return "";
    }

    /**
     * Counts number of timeouts
     * @return true if the number of timeouts has reached the number of requests
     */
    public boolean timeoutIsValid() {
        // Every call counts one timeout; with three requests the third call returns true, and with
        // no requests the first call already does.
        this.numTimeouts++;
        return this.numTimeouts >= requests.size();
    }

    /**
     * Converts CAN channel number to predefined pin pairs for the bus
     * @param canChannel CAN1-CAN5 channel numbers
     * @return predefined pin pair for CAN
     */
    private int canChannelToPinPair(int canChannel) {
        // Channels outside 1 to 5 fall back to 0x60E, the same value as channel 3.
        int pinPair = 0x60E;

        switch (canChannel) {
            case 1:
                pinPair = 0x100;
                break;
            case 2:
                pinPair = 0x30B;
                break;
            case 3:
                pinPair = 0x60E;
                break;
            case 4:
                pinPair = 0x109;
                break;
            case 5:
                pinPair = 0x308;
                break;
        }
        return pinPair;
    }
}
