/*
 * Stand-in for the "modi" Bluetooth LE OBD dongle, a device these machines lack. It plugs into
 * Robolectric's Bluetooth shadows: while not connected it advertises its name with service FFE0
 * to every scan whose filters match; a GATT connection finds service FFE0 with characteristic
 * FFE1 (write, notify) and descriptor 2902. Written chunks are reassembled into Stm32Packets with
 * the project's own class, and the answers come back as 20-byte notifications posted to the main
 * looper: ReadVer with its firmware version and rdv2 version, GetIfaceId with its id, and the
 * bootloader steps of a firmware update (the image it is sent is kept, and the version written in
 * its first line is reported afterwards). Anything else, RemoveAllClients included, is not
 * answered. Its name, firmware version and id are set by whoever starts it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.pelretro.common.stm32.Stm32CommandId;
import com.pelretro.common.stm32.Stm32Packet;
import com.pelretro.common.util.Utils;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModiDongle {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long BOOT_MAGIC = 2953253037L;
    private static final int NOTIFY_SIZE = 20;
    private static final Pattern IMAGE_VERSION = Pattern.compile("firmware (\\d+)\\.(\\d+)");

    private final String name;
    private final String address;
    private final byte[] interfaceId;
    private final String rdv2Version;
    private int major;
    private int minor;
    /** When false, BtlInit is answered by neither the application nor the bootloader. */
    public boolean answersBootloader = true;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteBuffer received = ByteBuffer.allocate(16 * 1024);
    /** Every packet written to the dongle, in order. */
    public final List<Stm32Packet> packets = new ArrayList<>();

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private boolean advertising;

    private boolean inBootloader;
    private int flashSize;
    private ByteArrayOutputStream flashing;
    private byte[] image;

    /** rdv2Version is 5 characters, as the dongle reports it. */
    public ModiDongle(String name, String address, int major, int minor, byte[] interfaceId, String rdv2Version) {
        this.name = name;
        this.address = address;
        this.major = major;
        this.minor = minor;
        this.interfaceId = interfaceId;
        this.rdv2Version = rdv2Version;
    }

    public String version() {
        return major + "." + minor;
    }

    /** The last image flashed to the dongle, or null. */
    public byte[] image() {
        return image;
    }

    public boolean isConnected() {
        return gatt != null && !shadowOf(gatt).isClosed();
    }

    /** Switches the dongle on: it advertises until a phone connects. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        if (!advertising) {
            advertising = true;
            main.post(advertisement);
        }
    }

    /** Stops advertising and drops the link, as when the dongle is unplugged. */
    public void switchOff() {
        advertising = false;
        main.removeCallbacks(advertisement);
        dropLink();
    }

    /** The dongle drops the link from its side; it then advertises again. */
    public void dropLink() {
        if (gatt == null)
            return;
        main.post(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    private final Runnable advertisement = new Runnable() {
        @Override
        public void run() {
            if (!advertising)
                return;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            if (gatt != null && shadowOf(gatt).isClosed())
                gatt = null;  // the phone closed the link
            if (gatt == null && scanner != null) {
                ScanResult result = scanResult();
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (scan.scanCallback() != null && matches(scan.scanFilters(), result))
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            main.postDelayed(this, 250);
        }
    };

    private ScanResult scanResult() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 4 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});                                  // flags
        record.put((byte) 3).put((byte) 0x03).putShort((short) 0xFFE0);         // 16-bit service
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes); // name
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, System.nanoTime());
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty())
            return true;
        for (ScanFilter filter : filters)
            if (filter.matches(result))
                return true;
        return false;
    }

    private void connected(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(newGatt).addDiscoverableService(service);
        gatt = newGatt;
        received.clear();
        // The link comes up after connectGatt has returned, as on a phone.
        main.post(() -> {
            app = shadowOf(newGatt).getGattCallback();
            shadowOf(newGatt).setGattCallback(new Link());
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** Sits between the phone's GATT client and the app's callback, to read what is written. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                inBootloader = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            receive(written.getValue());
            app.onCharacteristicWrite(g, written, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic changed) {
            app.onCharacteristicChanged(g, changed);
        }
    }

    private void receive(byte[] chunk) {
        received.put(chunk);
        while (received.position() > 0) {
            Stm32Packet packet;
            try {
                packet = new Stm32Packet(received);
            } catch (Stm32Packet.NotEnoughBytesException e) {
                return;
            } catch (Stm32Packet.UnknownCommandException | Stm32Packet.ChecksumMismatchException e) {
                Utils.removeBytesFromStart(received, 1);
                continue;
            }
            Utils.removeBytesFromStart(received, packet.getLength());
            packets.add(packet);
            answer(packet);
        }
    }

    private void answer(Stm32Packet packet) {
        byte[] p = packet.getPayload();
        switch (packet.getCommandId()) {
            case eCmdDiagReadVer:
                byte[] version = new byte[10];
                version[0] = (byte) major;
                version[1] = (byte) minor;
                System.arraycopy(rdv2Version.getBytes(StandardCharsets.ISO_8859_1), 0, version, 5, 5);
                send(Stm32CommandId.eCmdDiagReadVer, version);
                break;
            case eCmdGetIfaceId:
                send(Stm32CommandId.eCmdGetIfaceId, interfaceId);
                break;
            case eCmdBtlInit:
                if (!answersBootloader)
                    break;
                // The application answers first and restarts into the bootloader, which answers
                // the next BtlInit with its magic number.
                ByteBuffer init = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                init.putShort((short) major).put((byte) minor).put((byte) 0).putInt(inBootloader ? (int) BOOT_MAGIC : 0);
                send(Stm32CommandId.eCmdBtlInit, init.array());
                inBootloader = true;
                break;
            case eCmdBtlSetFlashAddr:
            case eCmdBtlFlashingMode:
                if (inBootloader)
                    send(packet.getCommandId(), ok());
                break;
            case eCmdBtlSetFlashSize:
                if (inBootloader) {
                    flashSize = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    flashing = new ByteArrayOutputStream();
                    send(packet.getCommandId(), ok());
                }
                break;
            case eCmdBtlFlashData:
                if (inBootloader && flashing != null) {
                    flashing.write(p, 0, p.length);
                    send(packet.getCommandId(), ok());
                    if (flashing.size() >= flashSize)
                        flashed(flashing.toByteArray());
                }
                break;
            default:
                break;
        }
    }

    private void flashed(byte[] newImage) {
        image = newImage;
        flashing = null;
        Matcher m = IMAGE_VERSION.matcher(new String(newImage, 0, Math.min(64, newImage.length), StandardCharsets.ISO_8859_1));
        if (m.find()) {
            major = Integer.parseInt(m.group(1));
            minor = Integer.parseInt(m.group(2));
        }
        inBootloader = false;
    }

    private static byte[] ok() {
        return new byte[]{0, 0};
    }

    private void send(Stm32CommandId command, byte[] payload) {
        byte[] bytes = new Stm32Packet(command, payload).toByteArray();
        for (int from = 0; from < bytes.length; from += NOTIFY_SIZE) {
            byte[] chunk = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + NOTIFY_SIZE));
            main.post(() -> {
                if (gatt == null)
                    return;
                characteristic.setValue(chunk);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
            });
        }
    }
}
