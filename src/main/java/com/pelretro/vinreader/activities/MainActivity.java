/*
 * Hosts three fragments in a ViewPager and registers itself as the event handler of the shared
 * BluetoothManager. It forwards received data, errors and write permission to all three fragments.
 * A device selector dialog is shown on the middle page while no device is connected. A 3 s handler
 * loop restarts scanning while the selector list stays empty. Once writing is permitted, the
 * dialog closes and app and firmware updates are checked. Starts are counted to show
 * CheckoutModiDialog, and back must be pressed twice to leave.
 */
package com.pelretro.vinreader.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelretro.common.activities.BaseActivity;
import com.pelretro.common.activities.BaseFragment;
import com.pelretro.common.activities.UpdateFirmwareActivity;
import com.pelretro.common.adapters.ViewPagerAdapter;
import com.pelretro.common.kt.dialogs.BluetoothSelectorDialog;
import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.stm32.Stm32Packet;
import com.pelretro.common.util.Constants;
import com.pelretro.common.util.MLog;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.fragments.BrandsFragment;
import com.pelretro.vinreader.fragments.CheckVinFragment;
import com.pelretro.vinreader.fragments.HistoryFragment;

import java.util.ArrayList;

public class MainActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, BluetoothSelectorDialog.BluetoothDialogInterface {

    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    /**
     * Holds the same instances given to the adapter, in page order 0 to 2. onPageSelected indexes
     * this array by page position, and every Bluetooth event fans out over it.
     */
    private BaseFragment[] fragments;
    private BluetoothManager mBluetoothManager;
    private TextView statusLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        statusLabel = findViewById(R.id.status_label);

        fragments = new BaseFragment[3];
        fragments[0] = new CheckVinFragment();
        fragments[1] = new BrandsFragment();
        fragments[2] = new HistoryFragment();

        mViewPagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager());

        mViewPagerAdapter.addFragment(fragments[0], getString(R.string.title_checkvin));
        mViewPagerAdapter.addFragment(fragments[1], getString(R.string.title_main));
        mViewPagerAdapter.addFragment(fragments[2], getString(R.string.title_history));

        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        mBluetoothManager = BluetoothManager.sharedManager();
        mBluetoothManager.setupBluetooth(this);
        mBluetoothManager.setEventHandler(this);
        mBluetoothManager.autoConnect = false;

        // Opens on page 1, the BrandsFragment page. That is the only page where onResume shows the
        // selector and where the status label stays visible.
        mViewPager.setCurrentItem(1, true);

        // The lambdas return null to fit the Kotlin Unit-returning function type these helpers
        // take.
        UtilsKt.Companion.delayMsecs(1500, () -> {
            if (!UtilsKt.Companion.isAppInstalled(this, Constants.MODI_PACKAGE_NAME)) {
                // The default equals the threshold, so the very first start with no stored counter
                // shows the dialog.
                int shows = UtilsKt.Companion.getPrefsInt(this, Constants.PREFS_CHECKOUT_MODI_COUNTER, CheckoutModiDialog.SHOW_EVERY_X_STARTS);

                // This runs only while the other app is not installed. With a threshold of 20, a
                // counter read as 0 is saved as 1, and one read as 19 is saved as 20. The next
                // start reads 20, shows the dialog and resets to 0, so it appears every 21st
                // start.
                if (shows >= CheckoutModiDialog.SHOW_EVERY_X_STARTS) {
                    CheckoutModiDialog modiDialog = new CheckoutModiDialog(this);
                    modiDialog.show();

                    UtilsKt.Companion.savePrefsInt(this, Constants.PREFS_CHECKOUT_MODI_COUNTER, 0);
                } else {
                    shows++;
                    UtilsKt.Companion.savePrefsInt(this, Constants.PREFS_CHECKOUT_MODI_COUNTER, shows);
                }
            }
            return null;
        });
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning whenever the activity leaves the foreground, the scan restart loop too.
        mBluetoothManager.stopScan();
        // scanRestartPending is left as it is, so a loop cancelled here is reposted by onResume.
        handler.removeCallbacks(bluetoothRestartScan);
    }

    private BluetoothSelectorDialog dialog;
    /**
     * Created lazily on first use, full screen, with this activity as its listener.
     */
    private void setupDialog() {
        dialog = new BluetoothSelectorDialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setInterfface(this);
        dialog.setVinReaderColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan restart loop that a pause stopped goes on.
        if (scanRestartPending) {
            handler.postDelayed(bluetoothRestartScan, 3000);
        }

        // The selector pops up on resume only when the current page is the BrandsFragment page and
        // no device is connected.
        int currentIndex = mViewPager.getCurrentItem();
        Fragment fragment = mViewPagerAdapter.getItem(currentIndex);
        if (!(fragment instanceof BrandsFragment))
            return;

        if (!mBluetoothManager.isConnected()) {
            showBtDialog();
        }
    }

    private void showBtDialog() {
        if (dialog == null)
            setupDialog();

        dialog.show();
        dialog.dismiss();
        dialog.show();
        // Tapping the text_terms view opens SettingsActivity. The listener is set again on each
        // call.
        View title = dialog.findViewById(R.id.text_terms);
        title.setOnClickListener(view -> {
            startActivity( new Intent(this, SettingsActivity.class) );
        });
    }

    public void onClickSettings(View view) {
        startActivity( new Intent(this, SettingsActivity.class) );
    }

    public void onStatusClicked(View view) {
        if (!mBluetoothManager.isConnected()) {
            showBtDialog();
        } else {
            // Asks before disconnecting. Confirming removes only the saved device name; the saved
            // MAC stays.
            new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle( getString(R.string.disconnect_device) )
                    .setMessage( getString(R.string.are_you_sure_you_want_to_disconnect_this_device) )
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.close), null)
                    .setPositiveButton(getString(R.string.disconnect), (dialog, which) -> {
                        mBluetoothManager.disconnect();
                        UtilsKt.Companion.removePrefsKey(MainActivity.this, Constants.PREFS_BT_DEVICE_NAME);
                    })
                    .create()
                    .show();
        }
    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // UPDATE STATUS LABEL                                   //
    //                                                       //
    ///////////////////////////////////////////////////////////
    private void updateStatusLabel(String text) {
        // Text and colour are set together inside runOnMainThread. The colour is always
        // colorAccent.
        UtilsKt.Companion.runOnMainThread( () -> {
            statusLabel.setText( text );
            statusLabel.setTextColor( ContextCompat.getColor(getBaseContext(), R.color.colorAccent) );
            return null;
        });
    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // PERMISSIONS                                           //
    //                                                       //
    ///////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 9 is handled; any other code goes only to the superclass.
        switch (requestCode) {
            case 9:
                // If permissions are still missing after the request, a dialog leading to system
                // settings is shown. On Android 12 and later it also mentions the Nearby devices
                // permission.
                if (UtilsKt.Companion.needsBluetoothPermissions(this)) {
                    String message = getString(R.string.bluetooth_permission_explained);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        message += "\nFrom Android 12 'Nearby devices' permission is also needed";

                    UtilsKt.Companion
                            .askPermissionDialog( this,
                                    getString(R.string.permission_needed),
                                    message,
                                    getString(R.string.go_to_settings),
                                    (dialog, which) -> UtilsKt.Companion.goToSettings(this)).show();
                } else {
                    // On a grant, the selector is told first and then scanning starts.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        dialog.onPermissionGranted();
                        // proceed by requesting a list of devices
                        mBluetoothManager.scan();
                    }
                }
                break;
        }
    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // BLUETOOTH EVENTS                                      //
    //                                                       //
    ///////////////////////////////////////////////////////////

    @Override
    public void btReceived(Stm32Packet dataPack) {
        super.btReceived(dataPack);
        // Every fragment gets the packet, whichever page is showing.
        for (BaseFragment fragment : fragments)
            fragment.btReceived(dataPack);
    }

    @Override
    public void btReceivedRaw(byte[] dataPack) {
        super.btReceivedRaw(dataPack);
        for (BaseFragment fragment : fragments)
            fragment.btReceivedRaw(dataPack);
    }

    @Override
    public void btConnectingTo(BluetoothDevice device) {
        // Only the label changes here; the device name is put into the connecting_to_devicename
        // format.
        updateStatusLabel(
                String.format(getString(R.string.connecting_to_devicename), device.getName())
        );
    }

    @Override
    public void btErrorEncountered(String errorMsg, BluetoothDevice device) {
        super.btErrorEncountered(errorMsg, device);
        for (BaseFragment fragment : fragments)
            fragment.btErrorEncountered(errorMsg);

        // The error text is searched case-sensitively for "disconnected". On a match, the label
        // goes back to the prompt to select a device.
        if (errorMsg.contains("disconnected")) {
            statusLabel.setTextColor( ContextCompat.getColor(this, R.color.colorAccent) );
            updateStatusLabel( getString(R.string.click_here_to_select_device) );
        }
    }

    
    @Override
    public void btDeviceDiscovered() {
        super.btDeviceDiscovered();
        // The dialog gets the keys of mScannedDevices, copied into a new list. Until the selector
        // has been created, discovered devices are not passed anywhere.
        ArrayList<String> devices = new ArrayList<>(BluetoothManager.sharedManager().mScannedDevices.keySet());
        if (dialog != null)
            dialog.setDevicesList(devices);
    }

    @Override
    public void dismissDialog() {

    }

    @Override
    public void btWriteIsPermitted() {
        super.btWriteIsPermitted();

        // Once writing is allowed, the selector closes and the fragments are told. Then, 500 ms
        // later on the main thread, updates are checked.
        if (dialog != null)
            dialog.dismiss();
        for (BaseFragment fragment : fragments)
            fragment.btWriteIsPermitted();

        UtilsKt.Companion.delayMsecsMainThread(500, () -> {
            checkForUpdates();

            return null;
        });
    }

    private void checkForUpdates() {
        BluetoothManager.sharedManager().removeAllClients();
        // The callback gives two flags for app and firmware. update is called only when at least
        // one is true.
        BluetoothManager.sharedManager().checkForUpdates((app, fw) -> {
            if (app || fw)
                update(app, fw);
        });
    }

    /**
     * Both branches can run together: an app-update alert whose positive button opens the store,
     * and the firmware update screen.
     */
    public void update(boolean app, boolean fw) {
        if (app) {
            new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle( getString(R.string.alert_title_app_needs_update) )
                    .setMessage( getString(R.string.alert_message_app_needs_update) )
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(
                            getString(R.string.update),
                            (dialog, which) -> UtilsKt.Companion.openPlayStore(this)
                    )
                    .create()
                    .show();
        }

        if (fw)
            startActivity(new Intent(this, UpdateFirmwareActivity.class));
    }

    @Override
    public void refreshDevices() {
        // Runs only when requestedBluetoothPermissions returns false. It rescans, then forgets the
        // saved MAC and name so a new choice is stored.
        if (!UtilsKt.Companion.requestedBluetoothPermissions(this)) {
            scanForDevice();
            UtilsKt.Companion.removePrefsKey(this, Constants.PREFS_BT_DEVICE_MAC);
            UtilsKt.Companion.removePrefsKey(this, Constants.PREFS_BT_DEVICE_NAME);
        }
    }

    @Override
    public void deviceSelected(BluetoothDevice device) {
        MLog.e("MainActivity", "deviceSelected: ");
        // Scanning stops before connecting. A restart already posted still runs, but it does
        // nothing while the selector list holds devices.
        mBluetoothManager.stopScan();
        mBluetoothManager.connectTo(device);
        dialog.connectingToDevice(device);
        UtilsKt.Companion.savePrefs(this, Constants.PREFS_BT_DEVICE_MAC, device.getAddress());
        UtilsKt.Companion.savePrefs(this, Constants.PREFS_BT_DEVICE_NAME, device.getName());
    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // BLUETOOTH SCAN RESTART                                //
    //                                                       //
    ///////////////////////////////////////////////////////////

    private void scanForDevice() {
        // When the screen is not interactive, scanning stops and no restart is posted, which ends
        // the loop. Without a selector, nothing happens either.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isInteractive()) {
            mBluetoothManager.stopScan();
            return;
        }
        if (dialog == null)
            return;
        mBluetoothManager.stopScan();
        dialog.getAdapter().clear();
        dialog.getAdapter().notifyDataSetChanged();
        // The list is cleared, and 200 ms later a scan starts if permissions allow. The restart is
        // reposted in every case. Removing it before posting keeps at most one restart queued.
        UtilsKt.Companion.delayMsecs(200, () -> {
            if (!UtilsKt.Companion.needsBluetoothPermissions(this)) {
                mBluetoothManager.scan();
            }
            handler.removeCallbacks(bluetoothRestartScan);
            handler.postDelayed(bluetoothRestartScan, 3000);
            scanRestartPending = true;
            return null;
        });
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from posting a restart until it runs. It is never cleared by removeCallbacks, which
     * lets onResume repost the loop.
     */
    private boolean scanRestartPending = false;
    // restarts the scan if no device has been found yet
    private final Runnable bluetoothRestartScan = () -> {
        // The flag is cleared first because scanForDevice sets it again on restart. With an empty
        // list, the cycle repeats about every 3.2 s: 200 ms delay plus 3000 ms. It ends once a
        // device appears, the screen goes off, or the activity pauses.
        scanRestartPending = false;
        if (dialog != null && dialog.getAdapter().getItemCount() == 0) {
            BluetoothManager.sharedManager().disconnect();
            MLog.e("TAG", "restart scanForDevices()");
            scanForDevice();
        }
    };

    ///////////////////////////////////////////////////////////
    //                                                       //
    // VIEWPAGER                                             //
    //                                                       //
    ///////////////////////////////////////////////////////////

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The keyboard is hidden on any page scroll.
        UtilsKt.Companion.hideKeyboard(this);
    }

    @Override
    public void onPageSelected(int position) {
        // Guards the fragments array index against a position outside 0 to 2.
        if (position < 0 || position >= fragments.length)
            return;

        fragments[position].refreshData();

        if (statusLabel.getVisibility() == View.GONE)
            statusLabel.setVisibility(View.VISIBLE);

        // On any page but 1, the label moves up by its own height and fades out, with a negative z
        // behind the pages. For example, a 60 px label goes to translationY -60 and alpha 0.
        // Returning to page 1 brings it back to 0 and alpha 1.
        boolean hide = (position != 1);

        statusLabel.setZ(hide ? -20.0f : 20f);
        ViewPropertyAnimator anim = statusLabel.animate();
        anim.translationY(hide ? -statusLabel.getHeight() : 0);
        anim.alpha(hide ? 0.0f : 1.0f);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    ///////////////////////////////////////////////////////////
    //                                                       //
    // MISCELLANEOUS                                         //
    //                                                       //
    ///////////////////////////////////////////////////////////

    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        int currentIndex = mViewPager.getCurrentItem();
        Fragment fragment = mViewPagerAdapter.getItem(currentIndex);
        // In HistoryFragment's select mode, back only clears the selection and does not count
        // toward exiting.
        if ((fragment instanceof HistoryFragment)) {
            if (((HistoryFragment)fragment).isInSelectMode) {
                ((HistoryFragment)fragment).deselectAll();
                return;
            }
        }

        // A second back within 2 s of the first leaves. Otherwise the first press only arms the
        // flag and shows a toast.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.please_click_back_again_to_exit), Toast.LENGTH_SHORT).show();

        // Disarms the flag 2000 ms later, so a slower second press starts over.
        new Handler(Looper.getMainLooper()).postDelayed( () -> doubleBackToExitPressedOnce = false, 2000);
    }
}
