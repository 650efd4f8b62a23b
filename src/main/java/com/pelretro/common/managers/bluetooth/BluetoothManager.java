/*
 * Runs a Bluetooth Low Energy link to a device that exchanges Stm32Packet messages: scanning is
 * left to subclasses, found devices are kept by name, and connectTo opens a GATT client whose
 * callback requests a larger MTU, then discovers services and picks the write and notify
 * characteristics. Outgoing bytes from enqueue are appended to one shared write buffer and drained
 * in chunks, each next chunk sent only after the previous write is confirmed and mPacketDelay has
 * passed. Incoming notifications pile up in a read buffer that is cut into packets, which go to
 * the event handler and to the most recently registered response callback. The write queue is
 * guarded by a mutex, while the connection, version and buffer fields are shared between callers
 * and the GATT callback thread, and disconnect or a link loss reset them together.
 */
package com.pelretro.common.managers.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.LocationManagerCompat;

import com.pelretro.common.R;
import com.pelretro.common.models.VinCommandRmClient;
import com.pelretro.common.stm32.Stm32CommandId;
import com.pelretro.common.stm32.Stm32Packet;
import com.pelretro.common.util.Constants;
import com.pelretro.common.util.IntegerEnum;
import com.pelretro.common.util.MLog;
import com.pelretro.common.util.Utils;
import com.pelretro.common.util.UtilsKt;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public abstract class BluetoothManager {

    protected static final String TAG = "BT";

    /**
     * Chunk size for ordinary devices; isModix devices use MAX_CHUNK_SIZE_MODIX instead, which
     * fits once the larger MTU requested on connect is granted.
     */
    private static final int MAX_CHUNK_SIZE = 20;
    private static final int MAX_CHUNK_SIZE_MODIX = 240;
    public static final int MAX_PAYLOAD_LEN = 512;

    Context mContext;
    /**
     * Keyed by device name, so two devices that advertise the same name share one entry and the
     * later one wins.
     */
    public final HashMap<String, BtDevice> mScannedDevices = new HashMap<>();
    public boolean autoConnect = true;

    /**
     * Lazily created by sharedManager and then reused for the life of the process.
     */
    private static BluetoothManager mCurrentManager;

    BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;

    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;

    private boolean mIsWriting = false;
    private int mWriteBufferSize = 0;
    /**
     * Pending outgoing bytes; only the first mWriteBufferSize bytes are queued data, and both
     * fields are changed only under mutex.
     */
    private byte[] mWriteBuffer = new byte[10 * 1024];

    /**
     * Holds notification bytes until they form whole packets; its position is the count of
     * unparsed bytes.
     */
    private final ByteBuffer mReadBuffer = ByteBuffer.allocate(50 * 1024);
    private int mPacketDelay = Constants.BLUETOOTH_PACKET_DELAY;
    /**
     * Requested in onConnectionStateChange; service discovery is started only once the MTU
     * exchange reports back.
     */
    private int MTU = 517;


    /**
     * Versions packed as major * 255 + minor, with -1 meaning no version reply has been read since
     * the last disconnect.
     */
    private int mVer = -1;
    private int mOurVer = -1;
    private String hwVer = "";
    private String rdv2Ver = "";

    OnBluetoothEvent mEventHandler;
    private BluetoothResponse mBluetoothResponse;

    /**
     * Raw values are bit flags, so one characteristic can be both Write and Notify (raw value 3)
     * in determineCharacteristicType.
     */
    enum CharacteristicType implements IntegerEnum {
        Unknown(0b000),
        Write(0b001),
        Notify(0b010);

        private final int rawValue;

        CharacteristicType(int rawValue) {
            this.rawValue = rawValue;
        }

        @Override
        public int getRawValue() {
            return rawValue;
        }
    }

    public static BluetoothManager sharedManager() {
        // On the first call this creates the BluetoothManagerApi21 subclass; every later call
        // returns that same object.
        if (mCurrentManager != null) {
            return mCurrentManager;
        } else {
            mCurrentManager = new BluetoothManagerApi21();
            return mCurrentManager;
        }
    }

    public static boolean isLocationEnabled(Context context) {
        // Asks the system location service whether location is switched on.
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    public abstract void scan();

    public abstract void stopScan();

    public boolean cleanBtDevices() {
        // One timestamp is taken for the whole sweep, so every entry is judged against the same
        // instant.
        long ts = System.currentTimeMillis();
        Iterator<Map.Entry<String, BtDevice>> iterator = mScannedDevices.entrySet().iterator();
        boolean devRemoved = false;
        while (iterator.hasNext()) {
            BluetoothManager.BtDevice devEntry = iterator.next().getValue();
            // Drops devices not seen by putBtDevice in the last second, e.g. now 5000 and
            // timestamp 3900 gives 1100 > 1000, so it is removed.
            if (ts - devEntry.timestamp > 1000) {
                MLog.e(TAG, "remove device " + devEntry.device.getName());
                iterator.remove();
                devRemoved = true;
            }
        }
        // True if at least one device was removed, so the caller can decide whether its list needs
        // redrawing.
        return devRemoved;
    }

    public void putBtDevice(@NonNull BluetoothDevice device) {
        // Devices without an advertised name are ignored, because the name is the map key.
        if (device != null && device.getName() != null) {
            final String name = device.getName();
            BtDevice devEntry = null;
            if (mScannedDevices.containsKey(name)) {
                devEntry = mScannedDevices.get(name);
            }
            long ts = System.currentTimeMillis();
            // An existing entry is updated in place to refresh its timestamp, which keeps it alive
            // through cleanBtDevices.
            if (devEntry == null) {
                devEntry = new BtDevice(device, ts);
            } else {
                devEntry.device = device;
                devEntry.timestamp = ts;
            }
            mScannedDevices.put(name, devEntry);
        }
    }

    public BtDevice getBtDevice(String deviceName) {
        // Returns null when no device of that name was scanned or when the list was cleared by
        // connectTo.
        BtDevice devEntry = null;
        if (mScannedDevices.containsKey(deviceName)) {
            devEntry = mScannedDevices.get(deviceName);
        }
        return devEntry;
    }


    public static class BtDevice {
        public BluetoothDevice device;
        public long timestamp;

        public BtDevice(BluetoothDevice device, long timestamp) {
            this.device = device;
            this.timestamp = timestamp;
        }
    }

    public boolean isConnected() {
        // True only once service discovery has found a write characteristic, not as soon as the
        // link itself connects.
        return mWriteCharacteristic != null;
    }

    private boolean firmwareUpdating = false;

    public boolean isFirmwareUpdating() {
        return firmwareUpdating;
    }

    public boolean serviceIdIsAccepted(String serviceId) {
        // Characters 4 to 7 of a UUID string are its 16-bit short form, e.g.
        // 0000ffe0-0000-1000-8000-00805f9b34fb gives ffe0; a string shorter than 8 characters
        // throws.
        serviceId = serviceId.substring(4, 8);
        boolean result = false;
        for (String acceptedId : Constants.BLUETOOTH_SERVICE_IDS) {
            result = serviceId.equalsIgnoreCase(acceptedId);
            if (result) {
                break;
            }
        }
        return result;
    }

    public int determineCharacteristicType(String characteristicId) {
        // Starts at Unknown (0) and ORs in one bit per matching list, comparing both the short
        // form and the full UUID against each entry.
        int result = CharacteristicType.Unknown.getRawValue();
        String characteristicId16 = characteristicId.substring(4, 8);
        for (String acceptedId : Constants.BLUETOOTH_WRITE_CHARACTERISTIC_IDS) {
            characteristicId16 = characteristicId.substring(4, 8);
            if (characteristicId16.equalsIgnoreCase(acceptedId) || characteristicId.equalsIgnoreCase(acceptedId)) {
                result |= CharacteristicType.Write.getRawValue();
            }
        }
        for (String acceptedId : Constants.BLUETOOTH_NOTIFY_CHARACTERISTIC_IDS) {
            characteristicId16 = characteristicId.substring(4, 8);
            if (characteristicId16.equalsIgnoreCase(acceptedId) || characteristicId.equalsIgnoreCase(acceptedId)) {
                result |= CharacteristicType.Notify.getRawValue();
            }
        }
        return result;
    }


    public void setFirmwareUpdating(boolean isFirmwareUpdating) {
        firmwareUpdating = isFirmwareUpdating;
        MLog.i(TAG, "setFirmwareUpdating:  " + isFirmwareUpdating);
        // The 3 ms delay is set after setWriteType so it replaces the 30 ms (or the Modix 0 ms).
        // It applies even when no characteristic is connected yet.
        setWriteType(isFirmwareUpdating ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (isFirmwareUpdating) {
            mPacketDelay = Constants.BLUETOOTH_PACKET_DELAY_FW_UPDATE;
        }
    }

    public void setWriteType(int writeType) {
        // With no write characteristic yet, both the write type and mPacketDelay stay as they
        // were.
        if (mWriteCharacteristic == null) return;
        mWriteCharacteristic.setWriteType(writeType);
        // No-response writes use the no-response delay and all other types the default delay;
        // isModix devices then override either to 0 ms.
        mPacketDelay = writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE ? Constants.BLUETOOTH_PACKET_DELAY_NO_RESP : Constants.BLUETOOTH_PACKET_DELAY;
        if (isModix()) {
            mPacketDelay = 0;
        }
    }

    public String getRdv2Ver() {
        return rdv2Ver;
    }

    public String getHwVer() {
        return hwVer;
    }

    public String interfaceId = "";

    public void setInterfaceId(String id) {
        interfaceId = id;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setEventHandler(OnBluetoothEvent onBluetoothEvent) {
        mEventHandler = onBluetoothEvent;
    }

    public void setupBluetooth(@NonNull Activity context) {
        setupBluetooth(context, true);
    }

    public void setupBluetooth(@NonNull Activity context, boolean requestPermissions) {

        // The application context is kept rather than the activity, so the stored context can
        // outlive the activity.
        mContext = context.getApplicationContext();

        if (requestPermissions) {
            UtilsKt.Companion.requestedBluetoothPermissions(context);
        }

        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                if (mEventHandler != null)
                    mEventHandler.btErrorEncountered("Bluetooth Low Energy is not supported", null);
            } else {
                // When the adapter is off it is switched on and the scan is run after 2500 ms on
                // the main thread, without the permission check used on the other branch.
                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                    UtilsKt.Companion.delayMsecsMainThread(2500, () -> {
                        scan();
                        return null;
                    });
                } else {
                    // With the adapter already on, scanning waits until the permissions are
                    // granted; nothing here retries it.
                    if (UtilsKt.Companion.needsBluetoothPermissions(context)) {
                        return;
                    }
                    scan();
                }
            }
        } catch (Exception e) {
            if (mEventHandler != null)
                mEventHandler.btErrorEncountered("Something went wrong please try again!", null);
        }

    }

    public void connectTo(BluetoothDevice device) {

        // The scan list is dropped on every connect attempt, so getBtDevice returns null until the
        // next scan refills it.
        if (!mScannedDevices.isEmpty()) {
            mScannedDevices.clear();
        }

        // An existing device means a connection is being replaced; the error event is raised
        // before the old GATT client is closed.
        if (mBluetoothDevice != null) {
            MLog.e(TAG, "replacing the connection, connecting to: " + device.getAddress() + "     Bluetooth error occured. Please try again.");
            if (mEventHandler != null) {
                mEventHandler.btErrorEncountered("Bluetooth error occured. Please try again.", null);
            }
            // The earlier GATT client is released before the new one takes its place.
            if (mGatt != null) {
                mGatt.close();
            }
        }

        mBluetoothDevice = device;

        MLog.e(TAG, "connecting to: " + device.getAddress());
        // From Android O the link is forced onto LE transport with any of the 1M, 2M or coded PHYs
        // allowed; from M only LE transport is forced; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing false asks for a direct connection; the outcome arrives later in
            // gattCallback.onConnectionStateChange.
            mGatt = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK | BluetoothDevice.PHY_LE_CODED_MASK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(mContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(mContext, false, gattCallback);
        }

    }

    public void disconnect() {
        disconnect(false);
    }

    public void disconnect(boolean callOnError) {

        // The device is captured before the fields are cleared, so the error event can still name
        // it.
        final BluetoothDevice device = mBluetoothDevice;
        mWriteBufferSize = 0;
        mIsWriting = false;

        if (mGatt != null) {
            // Disconnect is asked for before close, and close then releases the client.
            mGatt.disconnect();
        }
        mWriteCharacteristic = null;
        mBluetoothDevice = null;
        mReadBuffer.clear();
        if (mGatt != null) {
            mGatt.close();
        }
        // Version, interface and update flags are reset so a later connection starts from unknown
        // values.
        mVer = -1;
        mOurVer = -1;
        hwVer = "";
        rdv2Ver = "";
        interfaceId = "";
        hwNeedsUpdate = false;
        appNeedsUpdate = false;
        firmwareUpdating = false;

        // Only disconnect(true) raises an error event; the no-argument form is silent.
        if (mEventHandler != null && callOnError) {
            mEventHandler.btErrorEncountered(mContext.getString(R.string.status_device_disconnected), device);
        }
    }

    public boolean write(byte[] data, BluetoothResponse responseCallback) {
        // Returns false without queuing when no write characteristic is known; enqueue itself has
        // no such check.
        if (mWriteCharacteristic == null) {
            return false;
        }
        // Appended after what is queued and sent in turn, as enqueue does.
        enqueue(data, responseCallback);
        return true;
    }

    private final Object mutex = new Object();

    public void enqueue(final byte[] data, BluetoothResponse callback) {

        // Queues data for chunked sending and makes callback the one receiver of later packets.
        MLog.e(TAG, "enqueue: " + Utils.hexStringFromBytes(data));
        try {
            boolean idle;
            synchronized (mutex) {
                // If data would run past the 10 KiB buffer end, arraycopy throws before copying,
                // the exception is printed below, and nothing is queued.
                System.arraycopy(data, 0, mWriteBuffer, mWriteBufferSize, data.length);
                mWriteBufferSize += data.length;
                // Each call replaces the response callback, so only the latest caller (null
                // included) gets the parsed packets that follow.
                mBluetoothResponse = callback;
                idle = !mIsWriting;
            }
            // Sending starts here only when idle; otherwise onCharacteristicWrite keeps draining
            // the buffer, which now includes this data.
            if (idle) {
                writeNextByteChunkFromBuffer();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isModix() {
        // Matches names containing modi_4 in any case and at least 10 characters long; it also
        // decides the chunk size, the packet delay and the second filter in setHwFilters.
        return mBluetoothDevice != null
                && mBluetoothDevice.getName() != null
                && mBluetoothDevice.getName().toLowerCase().contains("modi_4")
                && mBluetoothDevice.getName().length() >= 10;
    }

    private boolean hwNeedsUpdate = false;
    private boolean appNeedsUpdate = false;

    public interface OnCheckForUpdates {
        void onResponse(boolean appNeedsUpdate, boolean hwNeedsUpdate);
    }

    public void checkForUpdates(OnCheckForUpdates updates) {
        // The version reply is parsed by parseHwVersion before listeners run, so hwNeedsUpdate is
        // already current when this callback reads it.
        enqueue(new Stm32Packet(Stm32CommandId.eCmdDiagReadVer, null).toByteArray(), new BluetoothResponse() {
            @Override
            public void responseReceived(@NonNull Stm32Packet response) {
                MLog.e(TAG, "responseReceived: " + response);
                // This callback also receives unrelated packets: only the version reply answers.
                if (response.getCommandId() != Stm32CommandId.eCmdDiagReadVer) {
                    return;
                }
                // The result is handed to the main thread because packets arrive on the GATT
                // callback thread.
                UtilsKt.Companion.runOnMainThread(() -> {
                    updates.onResponse(appNeedsUpdate, hwNeedsUpdate);
                    return null;
                });
            }
        });
    }

    public void setHwFilters(@NonNull final String brand) {
        String f = "010600060007000700";
        String f2 = "010000F100000000000102";
        // These brands get a different first filter and no second filter.
        if (brand.equalsIgnoreCase("mitsubishi") || brand.equalsIgnoreCase("peugeot") || brand.equalsIgnoreCase("citroen") || brand.equalsIgnoreCase("psa") || brand.equalsIgnoreCase("toyota") || brand.equalsIgnoreCase("lexus")) {
            f2 = "";
            f = "010400040004000400";
        }

        MLog.e(TAG, "setHwFilters:  " + f + "      f2(opt) " + f2);
        byte[] filter = Utils.bytesFromHexString(f);
        enqueue(new Stm32Packet(Stm32CommandId.eCmdSetHwFilter, filter).toByteArray(), null);

        // The second filter packet is queued only for isModix devices and only when the brand kept
        // f2 non-empty.
        if (isModix() && !f2.isEmpty()) {
            byte[] optional = Utils.bytesFromHexString(f2);
            enqueue(new Stm32Packet(Stm32CommandId.eCmdSetHwFilter, optional).toByteArray(), null);
        }

    }

    private boolean writeNextByteChunkFromBuffer() {

        if (mWriteCharacteristic == null) return false;

        // For example, 50 queued bytes on an ordinary device go out as 20, 20 and 10; the next
        // call finds 0 and clears mIsWriting.
        final int maxLength = isModix() ? MAX_CHUNK_SIZE_MODIX : MAX_CHUNK_SIZE;
        int len;
        byte[] chunk;
        synchronized (mutex) {
            // Read and set together with enqueue's append, so bytes added meanwhile are not missed.
            len = Math.min(maxLength, mWriteBufferSize);
            // mIsWriting stays true while a chunk is in flight, so enqueue does not start a second
            // write before the GATT write is confirmed.
            mIsWriting = len != 0;
            // True is returned for an empty queue, as nothing had to be written.
            if (len == 0) return true;
            chunk = Utils.sliceByteBuffer(mWriteBuffer, 0, len);
            mWriteBuffer = Utils.shiftLeft(mWriteBuffer, len);
            mWriteBufferSize -= len;
        }
        MLog.d(TAG, "Writing " + Utils.hexStringFromBytes(chunk));

        String chStr = Utils.hexStringFromBytes(chunk, false);
        // A chunk made only of zero bytes is logged, then written like any other. The start/end
        // check is a cheap filter before counting every character.
        if (chStr.startsWith("00") && chStr.endsWith("00")) {
            int zCount = 0;
            for (int i = 0; i < chStr.length(); i++) {
                if (chStr.charAt(i) == '0') {
                    zCount++;
                }
            }
            if (chStr.length() == zCount) {
                MLog.e(TAG, "prev mWriteCharacteristic:" + Utils.hexStringFromBytes(mWriteCharacteristic.getValue()));
                MLog.e(TAG, "mWriteBufferSize:" + (mWriteBufferSize + len) + "  mWriteBuffer:" + Utils.hexStringFromBytes(mWriteBuffer));
                MLog.e(TAG, "chunkStr.length() == zeroCounter:true  chSize:" + chStr.length() + "  zCount:" + zCount + "  chStr:" + chStr);
            }
        }

        mWriteCharacteristic.setValue(chunk);
        // Returns whether Android accepted the write request; the next chunk follows from
        // onCharacteristicWrite.
        return mGatt.writeCharacteristic(mWriteCharacteristic);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            MLog.e(TAG, "onMtuChanged: " + mtu + "  " + (status == BluetoothGatt.GATT_SUCCESS));
            // Services are discovered only before a write characteristic is known, so a later MTU
            // change does not restart discovery.
            if (mWriteCharacteristic == null) {
                MLog.e(TAG, "Gatt.discoverServices " + gatt.discoverServices());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED:
                    // Requesting 517 bytes is the first step after connecting; discovery begins in
                    // onMtuChanged.
                    boolean success = gatt.requestMtu(MTU);
                    MLog.e(TAG, "set MTU: MTU = " + MTU + "    success " + success);
                    MLog.e(TAG, "connected to " + gatt.getDevice().getAddress());
                    break;
                case BluetoothGatt.STATE_CONNECTING:
                    MLog.e(TAG, gatt.getDevice().getAddress() + " connectiing");
                    break;
                case BluetoothGatt.STATE_DISCONNECTING:
                    MLog.e(TAG, gatt.getDevice().getAddress() + " disconnectiing");
                    break;
                case BluetoothGatt.STATE_DISCONNECTED:
                    MLog.e(TAG, gatt.getDevice().getAddress() + " disconnected");

                    // A dropped link clears the same connection and version state as disconnect
                    // but leaves interfaceId and the update flags as they are.
                    mVer = -1;
                    mOurVer = -1;
                    hwVer = "";
                    rdv2Ver = "";
                    mWriteCharacteristic = null;
                    mBluetoothDevice = null;
                    mReadBuffer.clear();
                    mWriteBufferSize = 0;
                    mIsWriting = false;

                    // The client is closed and a new scan begins, so the device can be found
                    // again.
                    mGatt.close();
                    scan();
                    if (mEventHandler != null) {
                        try {
                            // If looking up the text throws, a fixed English message is sent with
                            // the same device.
                            mEventHandler.btErrorEncountered(Resources.getSystem().getString(R.string.status_device_disconnected), gatt.getDevice());
                        } catch (Exception e) {
                            mEventHandler.btErrorEncountered("Device disconnected", gatt.getDevice());
                        }

                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    // Only services whose short UUID is in the accepted list are searched for
                    // characteristics.
                    if (serviceIdIsAccepted(service.getUuid().toString())) {
                        for (BluetoothGattCharacteristic chr : service.getCharacteristics()) {
                            String uuid = chr.getUuid().toString();
                            int type = determineCharacteristicType(uuid);
                            if ((type & CharacteristicType.Write.getRawValue()) > 0) {
                                MLog.d(TAG, "**EUREKA**");
                                // Finding a write characteristic ends scanning and marks the
                                // manager connected, since isConnected checks
                                // mWriteCharacteristic.
                                stopScan();
                                mWriteCharacteristic = chr;
                                // Called after mWriteCharacteristic and before mBluetoothDevice
                                // are set, so isModix is false here and the default delay applies.
                                setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                mBluetoothDevice = gatt.getDevice();
                                // High connection priority shortens the connection interval, which
                                // speeds up the chunked writes.
                                mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                if (mEventHandler != null) {
                                    // cancel autoconnect task
                                    mainHandler.removeCallbacks(autoConnectTask);
                                    mEventHandler.btWriteIsPermitted();
                                    MLog.e("KUR", "PERMITTED");
                                } else {
                                    MLog.e("KUR", "THIS IS A PROBLEM");
                                }
                            }
                            if ((type & CharacteristicType.Notify.getRawValue()) > 0) {
                                // 0x2902 is the standard Client Characteristic Configuration
                                // descriptor; writing ENABLE_NOTIFICATION_VALUE to it makes the
                                // device send notifications.
                                UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                                // Enabling notification locally is not enough on its own: the
                                // descriptor write below tells the device too, and it is skipped
                                // if the descriptor is missing.
                                gatt.setCharacteristicNotification(chr, true);
                                BluetoothGattDescriptor descriptor = chr.getDescriptor(descriptorUUID);
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                }
                            }
                        }
                    }
                }
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The next chunk is sent only after a successful write; on a failed status the rest of
            // the queue is not sent from here.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    // The sleep blocks the GATT callback thread for mPacketDelay ms between
                    // chunks, which spaces the chunks out on the device side.
                    Thread.sleep(mPacketDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                writeNextByteChunkFromBuffer();
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            MLog.i(TAG, "raw onCharacteristicChanged: " + Utils.hexStringFromBytes(value));
            try {
                // On overflow of the 50 KiB buffer every buffered byte, including partial packets,
                // is discarded and this notification is not passed on.
                mReadBuffer.put(value);
            } catch (BufferOverflowException e) {
                e.printStackTrace();
                mReadBuffer.clear();
                return;
            }
            if (mEventHandler != null) {
                // Raw listeners get a copy, so changes they make do not reach the bytes being
                // parsed.
                mEventHandler.btReceivedRaw(value.clone());
            }
            parseReadBuffer(value);
        }

        // value is only logged; packets are parsed from mReadBuffer, which may hold bytes from
        // several notifications.
        private void parseReadBuffer(byte[] value) {
            MLog.e(TAG, "parseReadBuffer: " + Utils.hexStringFromBytes(value));
            // Position 0 means no unparsed bytes are buffered.
            if (mReadBuffer.position() == 0) return;
            Stm32Packet packet;
            try {
                packet = new Stm32Packet(mReadBuffer);
                sendStm32PacketToListeners(packet);
                if (packet.getCommandId() == Stm32CommandId.eCmdDiagReadVer) {
                    parseHwVersion(packet);
                }
                int length = packet.getLength();
                // The packet's length is removed from the front, then the call repeats in case a
                // second packet is already buffered.
                Utils.removeBytesFromStart(mReadBuffer, length);
                parseReadBuffer(new byte[]{});
            } catch (Stm32Packet.NotEnoughBytesException e) {
                // wait for more data
            } catch (Stm32Packet.UnknownCommandException e) {
                MLog.e(TAG, "UnknownCommandException");
                // On an unknown command or bad checksum one byte is dropped and parsing restarts,
                // sliding forward until a valid packet start is found.
                Utils.removeBytesFromStart(mReadBuffer, 1);
                parseReadBuffer(null);
            } catch (Stm32Packet.ChecksumMismatchException e) {
                MLog.e(TAG, "ChecksumMismatchExceptionBT");
                Utils.removeBytesFromStart(mReadBuffer, 1);
                parseReadBuffer(null);
            }
        }

        // parseHwVersion runs before the listeners so version fields are current when they are
        // called; then the event handler and then the response callback get the packet.
        private void sendStm32PacketToListeners(@NonNull Stm32Packet packet) {
            if (packet.getCommandId() == Stm32CommandId.eCmdDiagReadVer) {
                parseHwVersion(packet);
            }
            if (mEventHandler != null) {
                mEventHandler.btReceived(packet);
            }
            if (mBluetoothResponse != null) {
                mBluetoothResponse.responseReceived(packet);
            }
            MLog.i(TAG, "sendStm32PacketToListeners: " + packet.payloadUnpackDescr());
        }
    };

    private void parseHwVersion(@NonNull Stm32Packet p) {
        try {
            // Payloads shorter than 2 bytes leave every version field unchanged.
            if (p.getPayload().length >= 2) {
                byte major = p.getPayload()[0];
                byte minor = p.getPayload()[1];
                // For example major 2 and minor 3 give 2 * 255 + 3 = 513, compared with the
                // constants packed the same way.
                mVer = major * 255 + minor;
                mOurVer = Constants._getHwConstants().getMAJOR_VER() * 255 + Constants._getHwConstants().getMINOR_VER();
                if (mVer < mOurVer) {
                    // hwNeedsUpdate is only ever set true here; it goes back to false in
                    // disconnect.
                    hwNeedsUpdate = true;
                }
                hwVer = major + "." + minor;
                MLog.e(TAG, "parse Hw Version: " + hwVer);
                // With at least 10 payload bytes, bytes 5 to 9 are read as a 5-character
                // ISO-8859-1 string.
                if (p.getPayload().length >= 5 + 5) {
                    byte[] rdv2Arr = new byte[5];
                    System.arraycopy(p.getPayload(), 5, rdv2Arr, 0, rdv2Arr.length);
                    rdv2Ver = new String(rdv2Arr, StandardCharsets.ISO_8859_1);
                    MLog.e(TAG, "parse rdv2 version: " + rdv2Ver);
                }
            }
        } catch (ArrayStoreException e) {
            e.printStackTrace();
        }
    }

    public interface OnBluetoothEvent {
        void btDeviceDiscovered();

        void btConnectingTo(BluetoothDevice device);

        void btWriteIsPermitted();

        void btReceived(@NonNull Stm32Packet packet);

        void btReceivedRaw(@NonNull byte[] raw);

        void btErrorEncountered(@NonNull String errorMessage, @Nullable BluetoothDevice device);
    }

    public interface BluetoothResponse {
        void responseReceived(@NonNull Stm32Packet response);
    }

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread through mainHandler; onServicesDiscovered removes it once a write
     * characteristic is found.
     */
    final Runnable autoConnectTask = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                // A device set by connectTo but not yet connected is tried again; with none set an
                // error is raised instead.
                if (mBluetoothDevice != null) {
                    // try reconnecting
                    connectTo(mBluetoothDevice);
                } else {
                    if (mEventHandler != null) {
                        mEventHandler.btErrorEncountered("Failed to autoconnect", null);
                    }
                }
            }
        }
    };

    public interface OnInterfaceIdAndVersion {
        void onResponse(String interfaceId, String mcu1Version, String mcu2Version);
    }

    public void fetchInterfaceIdAndVersion(OnInterfaceIdAndVersion onInterfaceIdAndVersion) {
        enqueue(new Stm32Packet(Stm32CommandId.eCmdGetIfaceId, new byte[]{}).toByteArray(), new BluetoothResponse() {
            @Override
            public void responseReceived(@NonNull Stm32Packet response) {
                if (response.getCommandId() == Stm32CommandId.eCmdGetIfaceId) {
                    // Payloads under 4 bytes and ones whose first 4 bytes are all 0xFF are
                    // ignored, and no result is delivered.
                    if (response.getPayload().length < 4) {
                        return;
                    }
                    if (response.getPayload()[0] == (byte) 0xFF
                            && response.getPayload()[1] == (byte) 0xFF
                            && response.getPayload()[2] == (byte) 0xFF
                            && response.getPayload()[3] == (byte) 0xFF) {
                        return;
                    }
                    // The whole payload is turned into a hex string with any angle brackets taken
                    // out and stored as the interface id.
                    final String id = Utils.hexStringFromBytes(response.getPayload()).replace("<", "").replace(">", "");

                    BluetoothManager.sharedManager().setInterfaceId(id);
                    MLog.d(TAG, "iFace id: " + id);
                    // checkForUpdates replaces this callback as the response receiver, so the id
                    // is reported with the versions once the version reply arrives.
                    checkForUpdates(new OnCheckForUpdates() {
                        @Override
                        public void onResponse(boolean appNeedsUpdate, boolean hwNeedsUpdate) {
                            // With a null listener the id was still stored above, but interfaceId
                            // is not set again here.
                            if (onInterfaceIdAndVersion != null) {
                                onInterfaceIdAndVersion.onResponse(id, getHwVer(), getRdv2Ver());
                                interfaceId = id;
                            }
                        }
                    });
                }
            }
        });
    }

    public void removeAllClients() {
        try {
            // The packed remove-all-clients request is sent as one RPC packet; a packing
            // IOException skips sending.
            byte[] bytes = new Stm32Packet(Stm32CommandId.eCmdDiagRpc_v3, VinCommandRmClient.packRemoveAllClients(false)).toByteArray();
            // write queues nothing when not connected, yet the 100 ms sleep still blocks the
            // calling thread.
            write(bytes, null);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
