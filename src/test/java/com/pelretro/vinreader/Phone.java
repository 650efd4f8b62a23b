package com.pelretro.vinreader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.kt.dialogs.BluetoothSelectorDialog;
import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.vinreader.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.ModiDongle;
import stubs.StolenVehicleServices;

/** What the tests do on the phone: set it up as a user has it, wait, and tap. */
public final class Phone {

    private Phone() {
    }

    /**
     * Permissions granted and location on, as after the app's first start, and the
     * stolen-vehicle services within reach.
     */
    static Application ready() {
        try {
            StolenVehicleServices.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The phone's clock shows today's date.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The Bluetooth manager is one object for the whole process: start each test unconnected.
        BluetoothManager.sharedManager().disconnect();
        return app;
    }

    public static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits, in real time too, for what runs on other threads (up to 10 s). */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            waitMs(50);
        }
    }

    static ModiDongle dongle(String name, int major, int minor) {
        ModiDongle dongle = new ModiDongle(name, "00:11:22:33:44:55", major, minor,
                new byte[]{0x30, 0x2A, 0x11, 0x07, 0x42, 0x19, 0x33, 0x05}, "1.0.7");
        dongle.advertise();
        return dongle;
    }

    /** Starts the app, then taps the first device in the selector once it is listed. */
    static MainActivity startAndConnect() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitMs(4000);
        tapFirstRow(selector().findViewById(com.pelretro.common.R.id.recycler_view));
        waitMs(2000);
        return activity;
    }

    static BluetoothSelectorDialog selector() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof BluetoothSelectorDialog)
                return (BluetoothSelectorDialog) dialog;
        return null;
    }

    /** Lays the view out at that size, so that its rows exist as on a screen. */
    static <T extends View> T laidOut(T view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** What the connected dongle notifies, delivered at once as one notification. */
    @SuppressWarnings("deprecation")
    static void notified(byte[] bytes) {
        BluetoothGatt gatt = shadowOf(BluetoothManager.sharedManager().getBluetoothDevice()).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic characteristic = gatt.getService(ModiDongle.SERVICE).getCharacteristic(ModiDongle.CHARACTERISTIC);
        characteristic.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    static void tapFirstRow(RecyclerView list) {
        laidOut(list, 1000, 1000).getChildAt(0).performClick();
    }

}
