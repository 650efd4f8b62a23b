/*
 * Builds one VIN-reading module command from a JSON entry and serializes it into MessagePack
 * frames of RDEventType events. The constructor reads the request bytes from the entry, then loads
 * the named module definition to build Transport and Bus, which every packing method reads.
 * packEvent writes the shared event header, and most packers append their own fields to it.
 * toRpcV3 wraps remove-all-clients, client connect and the message list from packSendMessages into
 * one array. Static helpers check Ford VIN responses, and timeoutIsValid counts timeouts against
 * the number of requests.
 */
package com.pelretro.common.models;

import android.content.Context;

import com.pelretro.common.rd.RDEventType;
import com.pelretro.common.rd.RDMessageTypes;
import com.pelretro.common.rd.RDProtocolType;
import com.pelretro.common.util.Utils;
import com.pelretro.common.util.VinReaderUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

/**
 * A module command for reading the VIN: one or more requests together with
 * the transport and bus settings needed to send them.
 */

public class VinCommand {
	private final CarBrand carBrand;
	public static final String TAG = "VinCommand";

	/**
	 * Holds the module key from the JSON; VinCommandManager matches module names against its
	 * lowercase prefix.
	 */
	public String configurationFile;
	public String moduleName;
	public String moduleDisplayName;

	public Transport transport;
	public Bus bus;

	public String onPass;
	public int dataOffset;
	public int dataSize;
	public String onError;
	/**
	 * Elements of the JSON dataLocation array, each converted with toString, so numbers and
	 * strings both fit.
	 */
	public final ArrayList<String> dataLocation;
	public String onTimeout;
	/**
	 * Counts calls to timeoutIsValid and is never reset in this class.
	 */
	private int numTimeouts;
	/**
	 * Per-message delay packed with fast or slow init and with each request; TP setup, the CAN
	 * wakeup and TP2 disconnect use their own fixed delays.
	 */
	private int delayBeforeExec;

	/**
	 * Set only by the module key in the constructor, so it stays null when the JSON has no such
	 * key.
	 */
	public ArrayList<byte[]> requests;


	/**
	 * Packed as the repeat count in every message's options; 0 when the JSON omits it.
	 */
	private int numRepeat;
	private final boolean isIso15765Broadcaster;


	public VinCommand(CarBrand carBrand, JSONObject json, Context context) throws JSONException, IOException {
		this.carBrand = carBrand;
		this.numRepeat = 0;
		this.isIso15765Broadcaster = false;
		this.delayBeforeExec = 0;
		numTimeouts = 0;
		dataLocation = new ArrayList<>();
		Iterator<String> keys = json.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			switch (key) {
				case "delayBeforeExec":
					this.delayBeforeExec = json.getInt(key);
					break;
				case "numRepeat":
					this.numRepeat = json.getInt(key);
					break;
				case "dataSize":
					this.dataSize = json.getInt(key);
					break;
				case "dataOffset":
					this.dataOffset =  json.getInt(key);
					break;
				case "onPass":
					this.onPass = json.getString(key);
					break;
				case "onError":
					this.onError = json.getString(key);
					break;
				case "onTimeout":
					this.onTimeout = json.getString(key);
					break;
				case "dataLocation":
					JSONArray arrDataLocation = json.getJSONArray(key);
					for (int i = 0; i < arrDataLocation.length(); i++) {
						dataLocation.add(arrDataLocation.get(i).toString());
					}
					break;
				// Any key not named above is taken as the module's configuration file name and its
				// value as the requests, e.g. {"dataSize": 17, "mod.json": "0102|0304"} gives
				// dataSize 17, two requests and configurationFile "mod.json".
				default:
					this.requests = new ArrayList<>();
					final String moduleRoutineValues = json.getString(key);
					final String[] delimitedValues = moduleRoutineValues.split("\\|"); // multiple requests are separated by '|'
					for (String s : delimitedValues) {
						this.requests.add(Utils.bytesFromHexString(s));
					}
					this.configurationFile = key;


					// The module definition path comes from the brand for this key; missing name,
					// transport or bus make getString or getJSONObject throw JSONException, while
					// a missing displayName leaves the field null.
					JSONObject moduleDef = VinReaderUtils.loadJsonFromAssets(context, carBrand.getJSONLocationFor(key));
					this.moduleName = moduleDef.getString("name");
					try {
						this.moduleDisplayName = moduleDef.getString("displayName");
					}catch (org.json.JSONException ignored){}

					transport = new Transport(moduleDef.getJSONObject("transport"));
					// Transport is built first because Bus takes its protocol.
					bus  = new Bus(moduleDef.getJSONObject("bus"), transport.protocol);
					break;
			}
		}
	}

	/**
	 * Input shorter than three bytes or with another header passes; otherwise the bytes after the
	 * header must be ASCII letters and digits, e.g. 62 DE 00 then "1FA6P8" passes and 62 DE 00
	 * then "1FA-6" fails, while an empty tail also matches the pattern.
	 */
	public static boolean fordVinBytesAreCorrect(byte[] bytes) {
		if (bytes.length < 3)
			return true;

		// only responses starting with 62 DE 00 are checked
		if (
				(bytes[0] != 0x62) ||
						(bytes[1] != (byte)0xDE ||
								bytes[2] != 0x00)) {
			return true;
		}

		byte[] b = Utils.sliceByteBuffer(bytes, 3, bytes.length - 3);

		// Bytes outside ASCII decode to characters outside the pattern's class and so fail.
		String s = new String(b, StandardCharsets.UTF_8);
		if (Pattern.compile("^[a-zA-Z0-9]*$").matcher(s).matches()) {
			// if contains only digits and letters -> this is an ok VIN
			return true;
		}

		return false;
	}

	/**
	 * Writes the header shared by user events, namely the event's raw value, client id, BigInteger
	 * ONE and false, and returns the open packer so callers can append event fields before
	 * toByteArray.
	 */
	static MessageBufferPacker packEvent(final RDEventType rdEventType, int clientID) throws IOException {
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		packer.packInt(rdEventType.getRawValue())
			.packInt(clientID)
			.packBigInteger(BigInteger.ONE)
			.packBoolean(false);
		return packer;
	}

	/**
	 * Remove-all-clients always uses client id 0; the caller's flag and a trailing false follow
	 * the header.
	 */
	public static byte[] packRemoveAllClients(boolean keepAbriviaLibraryConnected) throws IOException {
		MessageBufferPacker packer = packEvent(RDEventType.kEventUserRemoveAllClients, 0);
		packer.packBoolean(keepAbriviaLibraryConnected)
				.packBoolean(false);
		return packer.toByteArray();
	}




	public String getModuleDisplayName(){
		if (moduleDisplayName != null) {
			return moduleDisplayName;
		}else {
			return moduleName;
		}
	}

	/**
	 * Needs transport, bus and requests, which the constructor sets only when the JSON held a
	 * module key; requests are listed as hex strings separated by ", ".
	 */
	@Override
	public String toString() {
		StringBuilder out =
				new StringBuilder("file: " + configurationFile + ",  module: " + getModuleDisplayName() + ",  txId: " + transport.can_txCanId +
								",  requests(" + requests.size() + ")[");
		for (int i = 0; i < requests.size(); i++) {
			byte[] currReq = requests.get(i);
			out.append(Utils.hexStringFromBytes(currReq));
			if (i != requests.size() - 1)
				out.append(", ");
		}
		out.append("]");

		out.append(",   canSpeed: ").append(bus.canSpeed).
				append(", canChannel: ").append(bus.canChannel).
				append(", canResistor: ").append(bus.canResistor);


		return out.toString();
	}

	/**
	 * Uses client id 0; the raw KWP1281 layout results only when transport.protocol is eKWP1281,
	 * otherwise packClientConnect builds the header-based connect for that protocol.
	 */
	public byte[] toKwp1281() throws IOException {
		return packClientConnect(0);
	}

	/**
	 * The array header counts one element each for remove-all-clients and connect plus every
	 * message, e.g. CAN on channel 1 with two requests gives wakeup and two requests, so 2 + 3 = 5
	 * binary elements.
	 */
	public byte[] toRpcV3(int clientID) throws IOException {
		byte[] removeAllClientsData = packRemoveAllClients(false);
		byte[] connectData = packClientConnect(clientID);
		ArrayList<byte[]> messages = packSendMessages(clientID);  // wakeup/setup + requests + tp2Disconnect
		
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		// One element each: remove-all-clients, client connect, then every message.
		packer.packArrayHeader(2 + messages.size())
			.packBinaryHeader(removeAllClientsData.length)
			.addPayload(removeAllClientsData);

		packer.packBinaryHeader(connectData.length)
			.addPayload(connectData);

		for (byte[] currMessage: messages) {
			packer.packBinaryHeader(currMessage.length)
					.addPayload(currMessage);
		}

		return packer.toByteArray();
	}

	/**
	 * Appends a constant 1, then the receive id and mask, to the set-additional-filter header.
	 */
	public byte[] setAdditionalFilters(int clientID, int rxID, int rxMask) throws IOException {
		MessageBufferPacker packer = packEvent(RDEventType.kEventUserSetAdditionalFilter, clientID);
		packer.packInt(1)
			.packInt(rxID)
			.packInt(rxMask);
		return packer.toByteArray();
	}

	/**
	 * Picks the connect layout by transport protocol: KWP1281 first, then any other K-line
	 * protocol, and CAN for everything else.
	 */
	public byte[] packClientConnect(int clientID) throws IOException {
		MessageBufferPacker packer = packEvent(RDEventType.kEventUserCreateClient, clientID);
		// This branch discards the event header built above and starts a fresh packer, ending with
		// the first request as a binary payload.
		if (transport.protocol == RDProtocolType.eKWP1281) {
			String [] connectionArgs = this.bus.kLineBaudrate.split(";");
			// kLineBaudrate must split on ';' into exactly four fields, e.g. "a;b;c;d", or
			// IOException is thrown; this branch reads fields 0 and 2, and an empty request list
			// also throws IOException.
			if (connectionArgs.length != 4)
				throw new IOException();
			if (this.requests.size() == 0)
				throw new IOException();
			packer = MessagePack.newDefaultBufferPacker();
			packer.packInt(Utils.hexStringToUInt8(this.transport.diagAddress))
				.packInt(this.bus.kLineObdPin)
				.packInt(Integer.parseInt(connectionArgs[0]))
				.packInt(Integer.parseInt(connectionArgs[2]))
				.packInt(0)
				.packInt(25)
				.packInt(1)
				.packInt(300)
				.packInt(25)
				.packInt(20)
				.packInt(30)
				.packInt(301);
			byte[] message_data = this.requests.get(0);
			packer.packBinaryHeader(message_data.length)
				.addPayload(message_data);
		} else if (transport.protocol.isKline()) {
			// The other K-line protocols need the same four fields and use all of them: 0 as
			// speed, 2 as init delay, 1 as init timeout and 3 as p2_max.
			String [] connectionArgs = this.bus.kLineBaudrate.split(";");
			if (connectionArgs.length != 4)
				throw new IOException();



			packer.packInt(0)	                           // addressing preset
				.packInt(this.transport.protocol.getRawValue())
				.packBoolean(false)                         // padding
				.packInt(Integer.parseInt(connectionArgs[0])) // speed
				.packInt(Utils.hexStringToUInt8(this.transport.iso14230_txId)) // txid
				.packInt(Utils.hexStringToUInt8(this.transport.iso14230_rxId)) // rxid
				.packInt(this.bus.kLineObdPin)             // pin configs
				.packBoolean(false)                         // use_address_table
				.packBoolean(false)                                 // always_short_header
				.packInt(Integer.parseInt(connectionArgs[2]))          // connection init delay
				.packInt(Integer.parseInt(connectionArgs[1]))          // init timeout
				.packInt(Integer.parseInt(connectionArgs[3]));         // p2_max
		}else{
			final int can_txId = Utils.hexStringToInt(transport.can_txCanId);
			int can_fcCanId = Utils.hexStringToInt(transport.can_fcCanId);
			final int can_rxId = Utils.hexStringToInt(transport.can_rxCanId);
			// The bus channel is packed as the pin-pair value from canChannelToPinPair, not as the
			// raw channel number.
			final int ftp_canChannelVO = canChannelToPinPair(this.bus.canChannel);
			final int diagFunctionalAddress = 0;
			// Ids above 0x7FF, the 11-bit maximum, are flagged extended, e.g. 0x7E0 packs false
			// and 0x18DA10F1 packs true.
			final Boolean extendedTxId = can_txId > 0x7FF;
			// The flow-control id falls back to the tx id when it is 0 or equals the rx id, e.g.
			// tx 0x7E0, rx 0x7E8 and fc 0x7E8 pack 0x7E0 as flow-control id.
			if (can_fcCanId == 0 || can_fcCanId == can_rxId)
				can_fcCanId = can_txId;

			packer.packInt(1)     // connect type
				.packInt(this.transport.protocol.getRawValue())
				.packInt(this.bus.canSpeed)
				.packInt(can_txId)
				.packInt(Utils.hexStringToInt(this.transport.can_rxCanId))
				.packInt(can_fcCanId)
				.packInt(ftp_canChannelVO)
				.packInt(diagFunctionalAddress)
				.packBoolean(extendedTxId)
				.packBoolean(this.transport.can_extendedAddressing)
				.packInt(Utils.hexStringToUInt8(this.transport.diagAddress))
				.packBoolean(this.transport.can_padding)
				.packInt(this.transport.can_paddingValue)
				.packInt(10)                        // rxTimeoutms
				.packInt(1000)                      // p2_star_max
				.packInt(0)                         // dll extra options
				.packInt(1)                         // can tranceivers quantity (can)
				.packBoolean(false)                 // read_only (can)
				.packBoolean(false);                // monitor (can)
		}
		return packer.toByteArray();
	}

	/**
	 * Orders the frames as at most one setup or wakeup, then one normal message per request, then
	 * a TP2 disconnect, e.g. TP2 with two requests gives four frames.
	 */
	public ArrayList<byte[]> packSendMessages(int clientID) throws IOException {

		ArrayList<byte[]> out = new ArrayList<>();

		boolean isTP15 = this.transport.protocol == RDProtocolType.eTp2 || this.transport.protocol == RDProtocolType.eTp1_6;
		if (isTP15) {
			// The TP setup payload is the diag address followed by a 00 byte, with a fixed delay
			// of 20 and timeout of 300.
			String protohdr = transport.diagAddress + "00";
			byte[] protoBytes = Utils.bytesFromHexString(protohdr);
			out.add(packMessage(clientID, this.transport.protocol == RDProtocolType.eTp2 ? RDMessageTypes.kMessageTp2Setup : RDMessageTypes.kMessageTp1_6Setup, protoBytes, 20, 300)); //timeout_ms);
		} else {

			// For non-TP protocols kLineWakeup picks fast or slow init; only when it is neither
			// does CAN channel 1 get a raw wakeup, and any other channel sends none.
			if (this.bus.kLineWakeup.equalsIgnoreCase("fast")) {
				byte[] emptyArray = new byte[0];
				out.add(packMessage(clientID, RDMessageTypes.kMessageFastInit, emptyArray, this.delayBeforeExec, 500)); //timeout_ms);
			} else if (this.bus.kLineWakeup.equalsIgnoreCase("slow")) {
				byte[] diagAddress = Utils.bytesFromHexString(this.transport.diagAddress);
				out.add(packMessage(clientID, RDMessageTypes.kMessageSlowInit, diagAddress, this.delayBeforeExec, 500)); //timeout_ms);
			} else if (this.bus.canChannel == 1) {
				// send a bus wakeup on the can bus
				byte[] emptyArray = new byte[0];
				out.add(packMessage(clientID, RDMessageTypes.kMessageRawCanWakeup, emptyArray, 0, 300));
			}
		}

		for (byte[] currRequest: requests) {
			out.add(packMessage(clientID, RDMessageTypes.kMessageNormal, currRequest, this.delayBeforeExec, 500)); //timeout_ms);
		}

		if (this.transport.protocol == RDProtocolType.eTp2) {
			byte[] emptyArray = new byte[0];
			out.add(packMessage(clientID, RDMessageTypes.kMessageTp2Disconnect, emptyArray, 0, 10)); //timeout_ms);
		}

		return out;
	}

	/**
	 * Frame layout is the send-message header, message type, binary payload, delay and timeout,
	 * then the shared options with broadcast false.
	 */
	byte[] packMessage(int clientID, RDMessageTypes msgType, byte[] data, int delayBeforeExec, int timeout) throws IOException {
		MessageBufferPacker packer = packEvent(RDEventType.kEventUserSendMessage, clientID);
		packer.packInt(msgType.getRawValue())
			.packBinaryHeader(data.length)
			.addPayload(data)
			.packInt(delayBeforeExec)
			.packInt(timeout);

		/* options.すべてのメッセージで共通のオプションです。 */
		return addAdditionalMessageOptions(packer, false).toByteArray();
	}

	/**
	 * Appends numRepeat, two flags and six timing ints; packMessage is the only caller in this
	 * class and passes false for isBroadCast.
	 */
	MessageBufferPacker addAdditionalMessageOptions(MessageBufferPacker packer, boolean isBroadCast) throws IOException {
		packer.packInt(this.numRepeat)
			.packBoolean(false)         // repeat_till_cancelled, now reserved for more repeat types
			.packBoolean(isBroadCast);  // broadcast_stimulus
		/* timings.　すべてのメッセージで共通のタイミングです。 */
		packer.packInt(500)             // bus_freedom
			.packInt(5)                   // channel_access
			.packInt(5)                   // channel_release
			.packInt(500)                 // after_done_delay
			.packInt(1000)                // terminate_conditions
			.packInt(0);
		return packer;
	}

	/**
	 * Classifies by the last request only and returns an empty string when there are no requests
	 * or the brand and request match neither rule below.
	 */
	public String getVinType() {
		String vinType = "";
		if (this.requests.size() > 0) {
			byte[] lastRequest = this.requests.get(this.requests.size() -1);

			if (this.carBrand.folderName.equalsIgnoreCase("MB")) {
				// For MB, a two-byte 1A 88 request or a three-byte request starting 22 and ending
				// 90 is "original"; any other MB request is "current".
				if ((lastRequest.length == 2 && lastRequest[0] == 0x1A && lastRequest[1] == (byte) 0x88) ||
						(lastRequest.length == 3 && lastRequest[0] == 0x22 && lastRequest[2] == (byte) 0x90)){
					return "original";
				}else{
					return "current";
				}
			} else if (this.carBrand.folderName.equalsIgnoreCase("BMW") && lastRequest.length == 6 && lastRequest[0] == 0x23 && lastRequest[1] == 0x00) {
				// Integer division of byte 3 by byte 5, e.g. 0x10 and 0x08 give "user info field
				// 2".
				int offset = lastRequest[3];
				int maxLength = lastRequest[5];
				int infoFieldUtilisation = offset / maxLength;
				return "user info field " + infoFieldUtilisation;
			}
		}
		return vinType;
	}

	/**
	 * Counts every call and reports true once the count reaches the number of requests, e.g. three
	 * requests give false, false, true; with no requests the first call already returns true.
	 */
	public boolean timeoutIsValid()  {
		numTimeouts++;
		return numTimeouts >= requests.size();
	}


	// Maps the bus CAN channel to the pin pair value sent on connect
	private int canChannelToPinPair(int canChannel){
		// Channels 1, 2, 4 and 5 have their own values; any other channel, 3 and 0 included, gets
		// 0x60E.
		switch (canChannel) {
			case 1: return 0x100;
			case 2: return 0x30B;
			case 4:	return 0x109;
			case 5:	return 0x308;
			default: return 0x60E;
		}
	}



}
