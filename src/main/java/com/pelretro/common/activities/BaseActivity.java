/*
 * Base for activities that use the saved locale, take Bluetooth events and keep one current
 * dialog. Each resume registers the activity as the shared Bluetooth manager's event handler. The
 * bt callbacks are empty defaults, and btConnectingTo is left to each concrete subclass.
 */
package com.pelretro.common.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.pelretro.common.R;
import com.pelretro.common.kt.dialogs.ModiAlertDialog;
import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.stm32.Stm32Packet;
import com.pelretro.common.util.LocaleHelper;

public abstract class BaseActivity extends AppCompatActivity implements BluetoothManager.OnBluetoothEvent {
    protected Dialog mCurrentDialog;
    protected boolean isScanning = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Must run before super.attachBaseContext, which is the point where the context becomes
        // the activity's base.
        LocaleHelper.Companion.restoreLocale(newBase);
        super.attachBaseContext(newBase);
    }

    public void onBackPressed() {
        // While scanning, back asks first: the left (abort) option goes back, and the right (wait)
        // option only closes the dialog.
        if (this.isScanning) {
            ModiAlertDialog dialog = new ModiAlertDialog(this);
            dialog.showWith(getString(R.string.reading_is_in_progress),
                    getString(R.string.do_you_really_want_to_abort_the_process),
                    getString(R.string.abort),
                    getString(R.string.wait)
            );
            dialog.setOnLeftOptPressed(view -> goBack());
            dialog.setOnRightPressed(view -> dialog.dismiss());
        } else {
            goBack();
        }
    }

    void goBack() {
        // The subclass hook runs before the system back handling.
        isGoingBack();
        super.onBackPressed();
    }

    protected void isGoingBack() {

    }


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so the activity in front receives the shared manager's Bluetooth
        // events.
        BluetoothManager.sharedManager().setEventHandler(this);
    }

    public void dismissPreviousDialog() {
        if (mCurrentDialog != null) {
            // Does nothing when no dialog was recorded, and the field keeps its old reference
            // afterwards.
            mCurrentDialog.hide();
            mCurrentDialog.dismiss();
        }
    }

    @Override
    public void btReceivedRaw(byte[] data) {

    }

    @Override
    public void btReceived(Stm32Packet packet) {

    }

    @Override
    public void btErrorEncountered(String errorMessage, BluetoothDevice device) {

    }

    @Override
    public void btDeviceDiscovered() {

    }

    @Override
    public void btWriteIsPermitted() {
        //ignore here
    }
}
