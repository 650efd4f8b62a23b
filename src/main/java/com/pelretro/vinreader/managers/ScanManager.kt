/*
 * Runs a vehicle scan through a Bluetooth-connected interface. It first sends a list of VIN read
 * commands one at a time and parses each ECU reply into a VIN string, then works through every
 * odometer module and protocol from OdoHelper before reporting completion. Each command is wrapped
 * in an Stm32Packet and written through BluetoothManager. Replies arrive through
 * parseRpcV3Response, which drops echoes and positive replies to earlier requests before passing
 * the rest to rdResponseReceived. A per-command timeout timer feeds a synthetic receive timeout
 * into the same path, and the command's onPass, onError or onTimeout action picks what runs next.
 * lastCommand, currentCommandId and the odo indices tie these steps together, results collect in
 * one VinSession pushed to the delegate after each change, and startReading starts the chain after
 * the three-argument constructor.
 */
package com.pelretro.vinreader.managers

import android.content.Context
import com.pelretro.common.managers.bluetooth.BluetoothManager
import com.pelretro.common.models.CarBrand
import com.pelretro.common.rd.RDEventType
import com.pelretro.common.rd.RDProtocolType
import com.pelretro.common.rd.RDResult
import com.pelretro.common.stm32.Stm32CommandId
import com.pelretro.common.stm32.Stm32Packet
import com.pelretro.common.util.Constants
import com.pelretro.common.util.MLog
import com.pelretro.common.util.Utils.bufferIsOnlyZeroesOrFF
import com.pelretro.common.util.Utils.bytesFromHexString
import com.pelretro.common.util.Utils.hexStringFromBytes
import com.pelretro.common.util.Utils.hexStringToInt
import com.pelretro.common.util.Utils.reverseByteArray
import com.pelretro.common.util.Utils.sliceByteBuffer
import com.pelretro.common.util.Utils.stringUtf8ValidFromBytes
import com.pelretro.common.util.Utils.trimMazdaParasiteBytesIfPresent
import com.pelretro.common.util.UtilsKt.Companion.byteArrToStringArr
import com.pelretro.common.util.UtilsKt.Companion.delayMsecsMainThread
import com.pelretro.common.util.UtilsKt.Companion.getPrefs
import com.pelretro.common.util.UtilsKt.Companion.parseYearFromVin
import com.pelretro.common.util.UtilsKt.Companion.payloadIsNotAllFFor00
import com.pelretro.common.util.UtilsKt.Companion.runOnMainThread
import com.pelretro.common.util.VinReaderUtils.loadStringFromAssets
import com.pelretro.vinreader.R
import com.pelretro.vinreader.models.StolenInfo
import com.pelretro.vinreader.models.VinCommand
import com.pelretro.vinreader.models.VinResult
import com.pelretro.vinreader.models.VinSession
import com.pelretro.vinreader.odo.OdoHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.math.BigInteger
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * The empty primary constructor sets none of the lateinit fields; any method that reads them on
 * such an instance throws UninitializedPropertyAccessException, so the three-argument constructor
 * is the one to use.
 */
class ScanManager() {

    private val TAG = "ScanManager"

    /**
     * Command whose reply is awaited, set by sendVinCommand(command) before its packet is written;
     * replies are dropped while it is null, and its isOdoCommand flag decides whether a reply goes
     * to the VIN or the odometer handler.
     */
    private var lastCommand: VinCommand? = null

    private var logfileCreated = false

    /**
     * Command list walked by index; performAction replaces it when an action names another
     * sequence, and the walk restarts at index 0.
     */
    private var mVinCommands = ArrayList<VinCommand>()

    /**
     * Index in mVinCommands of the last command sent by number. Commands found by name in
     * performAction are sent without changing it, so the following next-command step resumes from
     * this index.
     */
    internal var currentCommandId = 0

    /**
     * Reply timeout per command; commands whose bus uses slow K-line wakeup get SLOW_INIT_TIMEOUT
     * instead.
     */
    private val DEFAULT_TIMEOUT = 5000    //ms

    private val SLOW_INIT_TIMEOUT = 6000    //ms

    /**
     * Delay after which startRetryTimer resends the current command.
     */
    private val RETRY_TIMEOUT = 3000L    //ms

    /**
     * Both timers are recreated by startTimeoutTimer and startRetryTimer, because a
     * java.util.Timer cannot schedule new tasks once it has been cancelled.
     */
    private var timeoutTimer = Timer("timeout")

    private var retryTimer = Timer("retry")

    /**
     * Cache from a two-hex-digit module address to a display name, null until
     * getDisplayNameFromAddress first runs; after that it is never rebuilt, even if loading
     * stopped part way.
     */
    private var moduleAddresses: HashMap<String, String>? = null


    /**
     * Starts at -1 so the first increment in sendOdoCommand lands on protocol 0 of module 0.
     */
    private var odoProtoIndex = -1

    private var odoModuleIndex = 0      //Odo module index

    /**
     * Answers (ok, error or timeout) counted for the current odometer command; once it equals the
     * command's request count, the scan moves to the next protocol or module.
     */
    private var odoRequestCounter = 0   //How many requests has finished

    /**
     * Both scan switches are read from preferences in the constructor; with VIN scanning off,
     * sendVinCommand goes straight to the odometer scan or to the end.
     */
    private var vinScanEnabled = true

    private var odoScanEnabled = true

    /**
     * When either region flag is true, each new VIN result is passed to the stolen-vehicle check.
     */
    var checkVinEurope = true

    var checkVinAfrica = true

    private lateinit var delegate: ScanManagerDelegate

    private lateinit var vinSession: VinSession

    private lateinit var context: Context

    private lateinit var carBrand: CarBrand

    private lateinit var vinCommandManager: VinCommandManager

    private lateinit var odoHelper: OdoHelper


    /**
     * If building VinCommandManager or OdoHelper throws, the error is only printed and that field
     * stays uninitialised, so a later startReading throws. A preference value other than "true" in
     * any case turns that scan off, since toBoolean accepts only "true".
     */
    constructor(context: Context, carBrand: CarBrand, delegate: ScanManagerDelegate) : this() {
        this.context = context
        this.carBrand = carBrand

        // All VIN and odometer results of this scan collect in this session.
        vinSession = VinSession(carBrand.name)

        this.delegate = delegate

        try {
            vinCommandManager = VinCommandManager(carBrand, context)
            odoHelper = OdoHelper(context, carBrand)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        vinScanEnabled = getPrefs(context, Constants.PREFS_ENABLE_VIN_SCAN, "true").toBoolean()
        odoScanEnabled = getPrefs(context, Constants.PREFS_ENABLE_ODO_SCAN, "true").toBoolean()
    }

    /**
     * Loads the list getCommandsForSequence returns for a null name and sends its first entry;
     * each later send is chained from replies, timeouts and actions.
     */
    fun startReading() {
        mVinCommands = vinCommandManager.getCommandsForSequence(null)
        sendVinCommand(0)
    }

    /**
     * Unless logfileCreated is true, clears the session's logfile before saving it.
     */
    fun onDestroy() {
        if (!logfileCreated) {
            vinSession.logfile = ""
            vinSession.save()
        }
    }

    /**
     * Central handler for real replies and synthetic timeouts. It cancels the pending timeout,
     * routes odometer commands to handleOdoResponses, and for VIN commands cuts the VIN bytes out
     * of the reply, stores any VIN found and then runs the command's onPass, onError or onTimeout
     * action.
     */
    internal fun rdResponseReceived(status: RDResult, recvData: ByteArray?, canId: BigInteger?) {
        val lastCommand = lastCommand ?: return
        timeoutTimer.cancel()
        timeoutTimer.purge()

        if (lastCommand.isOdoCommand) {
            handleOdoResponses(status, recvData, canId)
            return
        }

        when (status) {
            RDResult.kResultOk,
            RDResult.kResultClientRxMessageTooBig -> {
                if (recvData == null)
                    return

                // A reply no longer than the data offset holds no VIN bytes and is ignored.
                if (recvData.size <= lastCommand.dataOffset)
                    return

                if (lastCommand.transport.protocol == RDProtocolType.eTp2) {
                    if (recvData.size <= 8) return
                }

                var ecuResponse: ByteArray

                // With a fixed dataSize the VIN is cut at dataOffset for that many bytes;
                // otherwise dataLocation alone picks the slice.
                if (lastCommand.dataSize != 0) {
                    if (recvData.size == lastCommand.dataOffset + 18) {
                        //If offset with fixed size has data one byte longer than necessary,
                        //and the first byte is 0x11, skip it
                        if (recvData[lastCommand.dataOffset] == 17.toByte())
                        {
                            // The offset change is written into the command itself, so it stays
                            // for later replies to this command. Example: dataOffset 3 and a
                            // 21-byte reply with 0x11 at index 3 move the offset to 4.
                            lastCommand.dataOffset++
                        }
                    }
                    ecuResponse = sliceByteBuffer(recvData, lastCommand.dataOffset, lastCommand.dataSize)
                } else {
                    ecuResponse = sliceByteBuffer(recvData, lastCommand.dataLocation)
                }

                ecuResponse = trimMazdaParasiteBytesIfPresent(ecuResponse)

                //clear the high bit of the first byte
                if (ecuResponse.isNotEmpty())
                    // Example: a first byte of 0xD7 becomes 0x57, since 0xD7 and 0x7F is 0x57.
                    ecuResponse.set(0, (ecuResponse[0].toInt() and 0x7F).toByte())  //[0] &= 0x7F

                var vinS = stringUtf8ValidFromBytes(ecuResponse)

                // Labelled block: return@parse leaves only the parsing and still runs the
                // next-action step below, while a plain return leaves the whole handler to wait
                // for more data.
                run parse@{
                    // Short K-line frames of at most 7 bytes carry the VIN in pieces when dataSize
                    // is at least 7; otherwise parsing falls through to the single-reply path
                    // below.
                    if (lastCommand.transport.protocol.isKline() && recvData.size <= 7) {
                        if (lastCommand.dataSize >= 7 && recvData.size > lastCommand.dataOffset) {
                            // The response may come in consecutive frames: save the first part,
                            // restart the timeout and wait for the next packet to complete it.
                            startTimeoutTimer(DEFAULT_TIMEOUT.toLong())

                            // Byte 2 of the frame decides the piece: 1 starts a new VinResult, any
                            // other value appends to the last module's text.
                            val packetLen = recvData[2]

                            // The first VIN byte is dropped before the text of a piece is built.
                            val modifiedResponseForPrimitives = sliceByteBuffer(ecuResponse, 1, ecuResponse.size)
                            val stringForPrimitives = stringUtf8ValidFromBytes(modifiedResponseForPrimitives)
                            if (stringForPrimitives.isNotEmpty()) {
                                if (packetLen == 1.toByte()) {
                                    vinSession.createVinResult(canId, lastCommand.moduleDisplayName, stringForPrimitives, lastCommand.vinType)
                                } else {
                                    vinSession.appendStringToLastModule(stringForPrimitives)
                                }
                                delegate.vinSessionUpdated(vinSession)
                            }

                            val sizeOfTextInLastModule = vinSession.sizeOfTextInLastModule()
                            // Example: with dataSize 17, pieces of 7, 7 and 3 characters reach 17
                            // on the third frame, which ends the wait; before that the handler
                            // returns with the restarted timeout still running.
                            if (sizeOfTextInLastModule >= lastCommand.dataSize) {
                                // obtained enough data
                                if (checkVinEurope || checkVinAfrica) {
                                    checkStolen(vinSession.lastVinResult)
                                }
                                timeoutTimer.cancel()
                                timeoutTimer.purge()
                                // got fixed len. continue
                                return@parse
                            } else {
                                // still waiting. skip processing end
                                return
                            }
                        }
                    }

                    // Only VIN bytes that pass fordVinBytesAreCorrect are stored; a reply that
                    // fails it stores nothing but still goes on to the next action.
                    if (VinCommand.fordVinBytesAreCorrect(ecuResponse)) {
                        // An all-zero or all-0xFF VIN is replaced by the empty_vin string resource
                        // instead of being dropped.
                        if (bufferIsOnlyZeroesOrFF(ecuResponse))
                            vinS = context.getString(R.string.empty_vin)

                        var moduleDisplayName = lastCommand.moduleDisplayName

                        // When the command listens on CAN id "0" and the brand folder starts with
                        // "mb", the module name comes from the last two hex digits of the replying
                        // CAN id; for example, 0x7E8 gives the key "E8".
                        if (lastCommand.transport.can_rxCanId.equals("0", true)) {
                            val folderName = carBrand.folderName.lowercase()
                            if (folderName.startsWith("mb")) {
                                val addrS = String.format("%X", canId)
                                val addrTail = addrS.substring(Math.max(addrS.length - 2, 0)) //0x666 -> 66
                                moduleDisplayName = getDisplayNameFromAddress(addrTail)
                            }
                        }

                        if (vinS.isNotEmpty() && vinS.length >= 5) {
                            MLog.w(TAG, "VIN Found - $vinS - $moduleDisplayName [${String.format("%X", canId)}] vinBytes:[${hexStringFromBytes(ecuResponse)}] offset:[${lastCommand.dataOffset}] size:[${lastCommand.dataSize}] resp:[${hexStringFromBytes(recvData)}]")
                            val vinResult = vinSession.createVinResult(canId, moduleDisplayName, vinS, lastCommand.vinType)
                            delegate.vinSessionUpdated(vinSession)

                            if (checkVinEurope || checkVinAfrica) {
                                checkStolen(vinResult)
                            }

                            if (vinS.length == 17) {
                                parseYearFromVin(vinS)
                            }
                        }
                    }
                }

                // The wait before the next action follows the bus wakeup mode: 20 ms by default,
                // 500 ms for fast and 1000 ms for slow K-line init.
                var delayMs = 20
                if (lastCommand.bus.kLineWakeup.equals("fast", true)) delayMs = 500
                if (lastCommand.bus.kLineWakeup.equals("slow", true)) delayMs = 1000

                // Go on with the next action after a delay that depends on the K-line wakeup mode
                if (!lastCommand.isIso15765Broadcaster()) {
                    // Reads the lastCommand field when the delay ends, not the local copy taken on
                    // entry.
                    delayMsecsMainThread(delayMs) {
                        performAction(this.lastCommand!!.onPass)
                    }
                }
            }
            RDResult.kResultError -> {
                // A negative reply runs onError, which by performAction's rules may be empty, a
                // display or end keyword, a module name or a sequence name.
                performAction(lastCommand.onError)
            }

            RDResult.kResultReceiveTimeout,
            RDResult.kResultInvalidUserId,
            RDResult.kResultUserAlreadyActive,
            RDResult.kResultCannotCreateClientForBus,
            RDResult.kResultClientRemoveErrQueueNotEmpty,
            RDResult.kResultUnsupportedMessageType,
            RDResult.kResultBadMessage,
            RDResult.kResultSendTimeout,
            RDResult.kResultInitFailed,
            RDResult.kResultChannelSetupFailed,
            RDResult.kResultBuffersFull,
            RDResult.kResultUnknown -> {
                // Every transport failure is handled like a receive timeout, and nothing happens
                // when timeoutIsValid is false. ISO 15765 broadcaster commands take onPass here,
                // because replies alone never advance them.
                if (lastCommand.timeoutIsValid()) {
                    delegate.status(vinSession, "Timeout")
                    val onPass = if (lastCommand.isIso15765Broadcaster()) lastCommand.onPass else lastCommand.onTimeout
                    performAction(onPass)
                }
            }

            else -> {}
        }
    }

    /**
     * Looks up a module name by a two-hex-digit address, building moduleAddresses on first use
     * from two JSON assets in the brand folder. Entries from addressMap.bin overwrite those from
     * addressMapJ19.bin with the same key. A parsing error is printed, and the map keeps whatever
     * was read before it. Unknown keys give "Unknown module".
     */
    private fun getDisplayNameFromAddress(id: String): String? {
        if (moduleAddresses == null) {
            moduleAddresses = HashMap()
            try {
                var name = carBrand.folderName + "/addressMapJ19.bin"
                var jsonString = loadStringFromAssets(context, name)
                val jobjArr= JSONArray(jsonString)
                val count=jobjArr.length()
                for (i in 0 until count) {
                    val jobj=jobjArr.getJSONObject(i)
                    val address = jobj.getString("address")
                    // J19 addresses are decimal text; for example, "102" becomes the key "66" and
                    // "5" becomes "05".
                    val shortAddr = String.format("%02X", Integer.parseInt(address))
                    var value = jobj.getString("name")
                    moduleAddresses!![shortAddr] = value
                }
                name = carBrand.folderName + "/addressMap.bin"
                jsonString = loadStringFromAssets(context, name)
                val mainJobj=JSONObject(jsonString)
                for (fullAddress in mainJobj.keys()) {
                    // Keys here are hex text, and the two characters before the last two are used;
                    // for example, "0x6601" gives "66". A key shorter than two characters makes a
                    // negative end index and throws, which stops the load through the catch.
                    val shortAddr = fullAddress.substring(Math.max(fullAddress.length - 4, 0), Math.max(fullAddress.length, 0)-2)
                    if (mainJobj[fullAddress] is JSONObject) {
                        val jobj=mainJobj.getJSONObject(fullAddress)
                        var value=""
                        // An object entry uses its name and falls back to acronym when name is
                        // missing or empty; a plain string entry is the name itself.
                        if (jobj.has("name")) {
                            value = jobj.getString("name")
                        }
                        if (jobj.has("acronym") && value.isEmpty()) {
                            value = jobj.getString("acronym")
                        }
                        moduleAddresses!![shortAddr] = value
                    } else if (mainJobj[fullAddress] is String) {
                        val value=mainJobj.getString(fullAddress)
                        moduleAddresses!![shortAddr] = value
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return if (moduleAddresses!!.containsKey(id)) moduleAddresses!![id] else "Unknown module"
    }


    /**
     * Runs the session's stolen-vehicle lookup for one result; the delegate gets the updated
     * session on success or a status message on an I/O error.
     */
    private fun checkStolen(result: VinResult) {
        vinSession.checkStolen(result, object : StolenManager.StolenInfoCallback {
            override fun finished(info: StolenInfo) {
                delegate.vinSessionUpdated(vinSession)
            }

            override fun error(exception: IOException) {
                delegate.status(vinSession, "Unexpected error occured")
            }
        })
    }

    /**
     * Sends the command at index num. When the list is exhausted or VIN scanning is off, it starts
     * the odometer scan or finishes instead, so stepping past the end is how each next-command
     * step ends the VIN phase.
     */
    private fun sendVinCommand(num: Int) {
        if (num < mVinCommands.size && vinScanEnabled) {
            currentCommandId = num
            val command = mVinCommands[num]

            sendVinCommand(command)
        } else {
            if (odoScanEnabled) {
                sendOdoCommand()
            } else {
                readingFinished()
            }
        }
    }

    /**
     * Records the command as lastCommand, arms its timeout, reports progress and writes the
     * encoded packet; odometer commands pass through here too. A command without a bus, or one
     * whose encoding or write throws, is skipped by moving to currentCommandId + 1. Progress
     * example: index 2 of 8 commands gives (2 + 1) / 8 = 0.375.
     */
    private fun sendVinCommand(command: VinCommand) {
        MLog.w(TAG, "Trying [${command.configurationFile}]   tx:[${command.transport?.can_txCanId}]  requests:${byteArrToStringArr(command.requests)}")

        lastCommand = command

        if (command.bus == null) {
            MLog.e(TAG, "command.bus == null; trying next command")
            sendVinCommand(currentCommandId + 1)
            return
        }

        var cmdTimeout = DEFAULT_TIMEOUT
        if (command.bus.kLineWakeup.equals("slow", true)) {
            cmdTimeout = SLOW_INIT_TIMEOUT
        }
        startTimeoutTimer(cmdTimeout.toLong())

        val progress = (currentCommandId + 1f) / mVinCommands.size
        delegate.updatedProgress(vinSession, progress, vinCommandManager.currentSequenceName)

        delegate.status(vinSession, "Messages sent")

        try {
            // KWP1281 commands use their own packet type; every other protocol is encoded as RPC
            // v3.
            val stm = if (command.transport.protocol == RDProtocolType.eKWP1281) {
                Stm32Packet(Stm32CommandId.eCmdDiagKwp1281, command.toKwp1281())
            } else {
                Stm32Packet(Stm32CommandId.eCmdDiagRpc_v3, command.toRpcV3(0))
            }

            MLog.e(TAG, "---Send txId:[${command.transport?.can_txCanId}] Payload: [${command.requests.joinToString { hexStringFromBytes(it, false) }}] (RmC,CrC,Filter,Send)")
            if (command.transport.can_txCanId.equals("0x740")) {
                MLog.e(TAG, "this")
            }
            // Clients from the previous command are removed before the new packet is written.
            BluetoothManager.sharedManager().removeAllClients()
            BluetoothManager.sharedManager().write(stm.toByteArray(), null)
        } catch (e: Exception) {
            e.printStackTrace()
            sendVinCommand(currentCommandId + 1)
        }
    }

    /**
     * Entry point for packets from the interface; it also cancels any pending retry. Received bus
     * messages are filtered and passed to the VIN or odometer handler, and a status event whose
     * source was a received message is passed on as a result without data. IOExceptions from
     * unpacking are printed and the packet is dropped.
     */
    fun parseRpcV3Response(response: Stm32Packet) {
        retryTimer.cancel()
        retryTimer.purge()

        try {
            MLog.e(TAG, "---Recv ${response.payloadUnpackDescr()} ")
            when (response.unpackEventType()) {
                RDEventType.kEventUserReceivedMessage -> {

                    delegate.status(vinSession, "Messages received")
                    val bEcuResp = response.unpackBusMessage()
                    val res        = response.unpackResultFromMessage()
                    val rdEventCan = response.unpackCanId()

                    // invalid case
                    if (bEcuResp.size < 3) return

                    // skip positive echo
                    if (bEcuResp.size == 3) {
                        if (bEcuResp[0] == 0xC1.toByte() || bEcuResp[0] == 0x55.toByte())
                            return   // 0xC1 or  0x55 positive echo
                    }

                    val lastCommand = lastCommand ?: return

                    if (lastCommand.isOdoCommand) {
                        handleOdoResponses(res, bEcuResp, rdEventCan)
                        return
                    }

                    // For commands with two or more requests, a positive reply to the first
                    // request, whose first byte is that request's first byte plus 0x40 (0x10
                    // answered by 0x50), is ignored so the handler waits for a later reply. An
                    // error whose second byte equals the first request's first byte is treated as
                    // a timeout.
                    if (lastCommand.requests.size >= 2) {
                        val req = lastCommand.requests[0]
                        if (req.isNotEmpty()) {
                            // check if pair Mode+0x40 eg: 0x11 | 0x51
                            if (bEcuResp[0] == (req[0] + 0x40).toByte())
                                return

                            // negative response for first command
                            if (res == RDResult.kResultError && req[0] == bEcuResp[1]) {
                                rdResponseReceived(RDResult.kResultReceiveTimeout, null, null)
                                return
                            }
                        }
                    }
                    // rest parse ok
                    rdResponseReceived(res, bEcuResp, rdEventCan)
                }

                RDEventType.kEventRdStatus -> {
                    val res        = response.unpackResultFromStatus()
                    val srcEventType = response.unpackSrcEventType()

                    if (srcEventType == RDEventType.kEventUserReceivedMessage)
                        rdResponseReceived(res, null, null)
                    else
                        delegate.status(vinSession, "Messages received")
                }

                else -> {}
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the timeout timer with a new one that, after delay ms, feeds kResultReceiveTimeout
     * with no data into rdResponseReceived on the main thread; only one timeout is pending at a
     * time.
     */
    private fun startTimeoutTimer(delay: Long) {
        timeoutTimer.cancel()
        timeoutTimer.purge()
        timeoutTimer = Timer("timeout")

        timeoutTimer.schedule(object : TimerTask() {
            override fun run() {
                runOnMainThread {
                    rdResponseReceived(RDResult.kResultReceiveTimeout, null, null)
                    MLog.e(TAG, "timeout timer fired")
                }
            }
        }, delay)
        MLog.e(TAG, "start timeout timer")
    }

    /**
     * Replaces the retry timer with one that resends the command at currentCommandId on the main
     * thread after RETRY_TIMEOUT ms.
     */
    private fun startRetryTimer() {
        retryTimer.cancel()
        retryTimer.purge()
        retryTimer = Timer("retry")
        retryTimer.schedule(object : TimerTask() {
            override fun run() {
                runOnMainThread {
                    sendVinCommand(currentCommandId)
                }
            }
        }, RETRY_TIMEOUT)
    }

    /**
     * Picks what runs after a command. Null, empty or any text containing "display" in any case
     * moves to the next command by index, and text containing "end" leaves the VIN phase;
     * "display" is tested first. Otherwise, for folders starting with "mb", or starting with
     * "ford" when the action does not start with "volvo", the action is a module name searched in
     * the current sequence. For other brands it names a new sequence that replaces the list.
     */
    private fun performAction(action: String?) {
        if (action == null || action.isEmpty()) {
            delegate.vinSessionUpdated(vinSession)
            sendVinCommand(currentCommandId + 1)
        } else {
            if (action.lowercase(Locale.getDefault()).contains("display")) {
                delegate.vinSessionUpdated(vinSession)
                sendVinCommand(currentCommandId + 1)
            } else if (action.lowercase(Locale.getDefault()).contains("end")) {
                if (odoScanEnabled) {
                    sendOdoCommand()
                } else {
                    readingFinished()
                }
            } else if (vinCommandManager.mCarBrand.folderName.startsWith("mb", true)
                    || vinCommandManager.mCarBrand.folderName.startsWith("ford", true)
                    && !action.startsWith("volvo", true)) {
                // For Mercedes and Ford (except volvo actions) the command is searched by name inside the sequence.
                try {
                    val lastCommand = lastCommand ?: return
                    // A name that is not found makes !! throw, and the catch moves on to the next
                    // command by index. A found command is sent without changing currentCommandId.
                    val command = vinCommandManager.searchForModuleInSequence(lastCommand.configurationFile, action)!!
                    sendVinCommand(command)
                } catch (e: Exception) {
                    sendVinCommand(currentCommandId + 1)
                    e.printStackTrace()
                }
            } else {
                mVinCommands = vinCommandManager.getCommandsForSequence(action)
                sendVinCommand(0)
            }
        }
    }

    /**
     * Runs on the main thread: stops both timers, marks the session complete and hands it to the
     * delegate.
     */
    private fun readingFinished() = runOnMainThread {
        stopTimer()

        vinSession.setCompleted()
        delegate.readingFinished(vinSession)
    }

    /**
     * Cancels both timers; neither can schedule again until startTimeoutTimer or startRetryTimer
     * replaces it.
     */
    fun stopTimer() {
        retryTimer.cancel()
        retryTimer.purge()

        timeoutTimer.cancel()
        timeoutTimer.purge()
    }

    /**
     * Advances to the next odometer protocol, or to protocol 0 of the next module, and sends it as
     * a VinCommand; modules with a null or empty protocol list are skipped. Example with two
     * modules holding 2 and 1 protocols: successive calls send (module 0, protocol 0), (0, 1) and
     * (1, 0). The fourth call moves the module index to 2, resets both indices and finishes.
     */
    private fun sendOdoCommand() {
        odoRequestCounter = 0

        // finish and reset all
        if (odoModuleIndex >= odoHelper.odoModules.size) {
            odoProtoIndex = 0
            odoModuleIndex = 0

            readingFinished()
            return
        }

        // process protocols of module odoModuleIndex
        val count = odoHelper.odoModules[odoModuleIndex].protocolsOrEmpty().size    // count of available protocols
        if (odoProtoIndex < count - 1) { // protocols again
            odoProtoIndex++
        } else if (odoModuleIndex < odoHelper.odoModules.size)  { // next module
            odoProtoIndex = 0
            odoModuleIndex++
        }

        // process protocols of next module
        if (odoModuleIndex < odoHelper.odoModules.size) {
            val module = odoHelper.odoModules[odoModuleIndex]
            val command = VinCommand(module, odoProtoIndex)

            if (module.protocols != null) {
                val p = module.protocols
                if (p != null && p.isNotEmpty()) {
                    MLog.w(TAG, "Trying odo '${module.name}'")

                    sendVinCommand(command)

                    // Progress is the module index over the last index; for example, module 2 of 5
                    // gives 2 / 4 = 0.5.
                    val progress = odoModuleIndex / (odoHelper.odoModules.size - 1.0f)
                    delegate.updatedProgress(vinSession, progress, "Scanning odometers")
                    return
                }
            }
            MLog.w(TAG, "sendOdoCommand: Protocol is null. Trying next module")
            odoModuleIndex++   // prevent looping if no protocols
            sendOdoCommand()
            return
        }

        // everything completed
        odoProtoIndex = 0

        odoModuleIndex = 0

        readingFinished()
    }

    /**
     * Odometer counterpart of rdResponseReceived. An OK reply with data is parsed, and an error or
     * any failure counts as one answered request; an OK status without data is not counted.
     */
    private fun handleOdoResponses(status: RDResult, recvData: ByteArray?, canId: BigInteger?) {
        when (status) {
            RDResult.kResultOk, RDResult.kResultClientRxMessageTooBig -> {
                if (recvData == null)
                    return

                handleOdoResultOk(recvData)
            }
            RDResult.kResultError -> handleOdoResultError()


            RDResult.kResultReceiveTimeout,
            RDResult.kResultInvalidUserId,
            RDResult.kResultUserAlreadyActive,
            RDResult.kResultCannotCreateClientForBus,
            RDResult.kResultClientRemoveErrQueueNotEmpty,
            RDResult.kResultUnsupportedMessageType,
            RDResult.kResultBadMessage,
            RDResult.kResultSendTimeout,
            RDResult.kResultInitFailed,
            RDResult.kResultChannelSetupFailed,
            RDResult.kResultBuffersFull,
            RDResult.kResultUnknown -> handleOdoResultTimeout()

            else -> {}
        }
    }

    private fun handleOdoResultError() {
        // No response at all counter
        odoRequestCounter++
        checkAndStartNextOdo()
    }

    private fun handleOdoResultTimeout() {
        // No response at all counter
        odoRequestCounter++
        checkAndStartNextOdo()
    }

    /**
     * Counts the reply, then searches it for odometer values using the current module's protocol.
     * A request matches when the reply starts with the request bytes with the first byte raised by
     * 0x40; for example, payload text "22F1" after the last '|' expects a reply starting 0x62
     * 0xF1. Each response definition of a matching request may add one result, so one reply can
     * give several. The check for the next odometer command runs at the end in every case.
     */
    private fun handleOdoResultOk(response: ByteArray) {
        @Suppress("UNUSED_VARIABLE")
        val convertToMiles = getPrefs(context, Constants.PREFS_CONVERT_TO_MILES, "false").toBoolean()

        odoRequestCounter++

        MLog.e(TAG, "resultOk: " + hexStringFromBytes(response) + "  len:" + response.size)

        if (bufferIsOnlyZeroesOrFF(response)) {
            checkAndStartNextOdo()
            return
        }

        val module = odoHelper.odoModules[odoModuleIndex]
        val protocol = module.protocols?.get(odoProtoIndex)

        if (protocol != null) {
            //For this protocol, find request with prefix 0x40 + equals response
            for (request in protocol.requests) {
                val modPrefix = request.payload ?: continue
                if (modPrefix.isEmpty()) continue

                var requestPayload = modPrefix.split("|").last()

                val requestPayloadByteArr = bytesFromHexString(requestPayload) ?: continue
                if (response.size < requestPayloadByteArr.size) continue

                val testArr = sliceByteBuffer(response, 0, requestPayloadByteArr.size)

                requestPayloadByteArr[0] = (requestPayloadByteArr[0] + 0x40).toByte()

                if (!requestPayloadByteArr.contentEquals(testArr)) continue

                val payload = sliceByteBuffer(response, requestPayloadByteArr.size, response.size - requestPayloadByteArr.size)

                // Requests whose bytes after the matched prefix are all 0x00 or 0xFF, as tested by
                // payloadIsNotAllFFor00, are skipped.
                if (!payloadIsNotAllFFor00(payload)) continue

                // For current request, validate the response by all 'responses'
                for (k in request.responses.keys) {
                    val resp = request.responses[k]!!
                    resp.subname = k
                    val validResponseLen = resp.validResponseLen
                    val validResponseLenArr = resp.validResponseLenArr

                    // A length rule applies only when validResponseLen or validResponseLenArr is
                    // set, and the reply length must then match one of them; for example,
                    // validResponseLen 12 rejects an 11-byte reply. With neither set, any length
                    // passes.
                    var hasValidLen = validResponseLen != null || validResponseLenArr != null
                    val validLen = validResponseLen != null && validResponseLen == response.size
                    val validLenArr = validResponseLenArr != null && validResponseLenArr.contains(response.size)

                    if (hasValidLen && !validLen && !validLenArr) {
                        MLog.e(TAG, "Response does not satisfy validLen: $validResponseLen, $validResponseLenArr   len:${response.size}")
                        continue
                    }

                    // We have a response
                    var odoValue = sliceByteBuffer(response, resp.byteOffset, resp.byteLen)
                    if (odoValue.isEmpty() || !payloadIsNotAllFFor00(odoValue)) {
                        MLog.w(TAG, "result is empty or 00 of ff : " + hexStringFromBytes(odoValue))
                        continue
                    }

                    //Reverse bytes only of endian is specified for ODO response type
                    if (resp.parsingType != null && resp.parsingType!!.contains("endian", true)) {
                        odoValue = reverseByteArray(odoValue)
                    }

                    val multiply = (resp.multiply ?: 1.0f).toDouble()
                    // BigInteger reads the bytes as signed big-endian, and toInt keeps the low 32
                    // bits; for example, 0x01 0x2C gives 300, and with multiply 2.0 the value is
                    // 600.0. A first byte with the high bit set gives a negative number, which is
                    // skipped below.
                    var res = BigInteger(odoValue).toInt()

                    val odoValueFlt = multiply * res

                    MLog.e(TAG, "Odo found for:${module.name}   from proto:${protocol.type}   with response:${resp.subname}   hex:${hexStringFromBytes(odoValue)}   multiplier:${resp.multiply}   dec:$odoValueFlt")

                    if (odoValueFlt < 0) {
                        MLog.e(TAG, "NEGATIVE VALUE SKIPPING THIS ONE")
                        continue  // for k
                    }

                    // The rx CAN id text is parsed as hex, with "0" used when the module has no
                    // transport or rx id.
                    val rxId = if (module.transport?.can_rxCanId != null) module.transport?.can_rxCanId else "0"
                    val rxIdBigInt = BigInteger.valueOf(hexStringToInt(rxId).toLong())

                    // The value is stored under the response's key name, with the display name of
                    // the odometer command just sent.
                    vinSession.createVinResult(rxIdBigInt, lastCommand!!.moduleDisplayName, resp.subname, odoValueFlt)
                    delegate.vinSessionUpdated(vinSession)
                }
            }
        }

        checkAndStartNextOdo()
    }

    /**
     * Moves to the next odometer command only when the count of answered requests equals the
     * request count of lastCommand, so a two-request command needs two answers first.
     */
    private fun checkAndStartNextOdo() {
        val cnt = lastCommand!!.requests.size
        if (cnt == odoRequestCounter) {
            sendOdoCommand()
        }
    }
}
