/*
 * Base for fragments that gives empty Bluetooth-event and refresh hooks for subclasses to
 * override; here the error and discovery hooks take a single argument each.
 */
package com.pelretro.common.activities;

import android.bluetooth.BluetoothDevice;

import androidx.fragment.app.Fragment;

import com.pelretro.common.stm32.Stm32Packet;

public abstract class BaseFragment extends Fragment {


    public void btReceivedRaw(byte[] data) {

    }

    public void btReceived(Stm32Packet packet) {

    }


    public void btErrorEncountered(String serviceUUID) {

    }

    public void btDeviceDiscovered(BluetoothDevice device) {

    }

    public void btWriteIsPermitted() {
        //ignore here
    }

    public void refreshData() {

    }

}
