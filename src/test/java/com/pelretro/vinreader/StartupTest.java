/*
 * Drives MainActivity under Robolectric through its start-up. It covers the checkout dialog
 * governed by the CHECKOUT_MODI_COUNTER preference, the double back press that exits, the settings
 * entries, and taps on the brand grid with and without a connected dongle. Each test builds a
 * fresh activity with start(), then reads the result from the recorded dialogs, toasts and started
 * intents. The connected case also counts the ReadVer packets that ModiDongle records.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.models.CarBrand;
import com.pelretro.common.stm32.Stm32CommandId;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.activities.CheckoutModiDialog;
import com.pelretro.vinreader.activities.MainActivity;
import com.pelretro.vinreader.activities.ScanActivity;
import com.pelretro.vinreader.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ModiDongle;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() {
        // Runs before every test, so each start begins from the same phone set-up.
        Phone.ready();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait lets work posted during start-up run before any test asserts on it.
        Phone.waitMs(2000);
        return activity;
    }

    private static Dialog checkout() {
        // ShadowDialog keeps dialogs after they are dismissed, so only one still showing counts; a
        // closed checkout dialog reads as none.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof CheckoutModiDialog && dialog.isShowing())
                return dialog;
        return null;
    }

    private static int counter() {
        // A default of -100 tells a missing key apart from the 0 and -1 values the tests expect.
        return UtilsKt.Companion.getPrefsInt(RuntimeEnvironment.getApplication(), "CHECKOUT_MODI_COUNTER", -100);
    }

    /** The brand tile at that place of the grid (after the "Cars" header). */
    private static View brand(MainActivity activity, int index) {
        RecyclerView grid = ((View) activity.findViewById(R.id.activity_brands)).findViewById(R.id.recycler_view);
        // The grid is laid out first so its tiles exist as children; index 3 is child 4.
        return Phone.laidOut(grid, 900, 3000).getChildAt(1 + index);
    }

    @Test
    public void theCheckoutDialogShowsOnTheFirstStartAndEvery21st() {
        start();
        assertTrue(checkout() != null);
        assertEquals(0, counter());

        // Clears the recorded dialogs so the one shown by the first start is not found again.
        ShadowDialog.reset();
        // With the counter at 19, the next start only moves it to 20 and shows nothing; the start
        // after that, from 20, shows the dialog again.
        UtilsKt.Companion.savePrefsInt(RuntimeEnvironment.getApplication(), "CHECKOUT_MODI_COUNTER", 19);
        start();
        assertNull(checkout());
        assertEquals(20, counter());

        start();
        Dialog dialog = checkout();
        dialog.findViewById(R.id.closeBtn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void itsStoreButtonOpensTheStoreAndCountsAgain() {
        start();
        Dialog dialog = checkout();
        dialog.findViewById(R.id.goToStoreBtn).performClick();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.pelretro.mobilecommander", store.getDataString());
        // After the store opens, the counter must read -1, not the 0 a plain first start leaves.
        assertEquals(-1, counter());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noCheckoutDialogWhileItsAppIsInstalled() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.pelretro.mobilecommander";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        // The app checks that something on the phone opens ACTION_VIEW before it looks the
        // package up: a phone with apps installed has one.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = installed.packageName;
        viewer.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW), viewer);
        start();

        assertNull(checkout());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 2100 ms is past the two-second window, so the next press counts as a first press again;
        // only the press right after it finishes the activity.
        Phone.waitMs(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpensFromTheButtonAndTheDeviceDialog() {
        MainActivity activity = start();
        activity.findViewById(R.id.settings_button).performClick();
        // getNextStartedActivity takes the intent off the queue, so the check below sees only the
        // one started from the device dialog.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Phone.selector().findViewById(com.pelretro.common.R.id.text_terms).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBrandTapWhileDisconnectedOnlySaysSo() {
        MainActivity activity = start();
        brand(activity, 3).performClick();

        assertEquals("Bluetooth device disconnected", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static long readVersions(ModiDongle dongle) {
        return dongle.packets.stream().filter(p -> p.getCommandId() == Stm32CommandId.eCmdDiagReadVer).count();
    }

    @Test
    public void aBrandTapWhileConnectedChecksTheVersionThenOpensTheScan() {
        ModiDongle dongle = Phone.dongle("modi_2A1B", 2, 30);
        MainActivity activity = Phone.startAndConnect();
        // Counted before the tap, so ReadVer packets sent while connecting are left out; the tap
        // must add exactly one.
        long asked = readVersions(dongle);

        brand(activity, 3).performClick();
        Phone.waitMs(1000);

        assertEquals(asked + 1, readVersions(dongle));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The brand travels as a Parceler-wrapped extra named brandNum; tile index 3 is Audi.
        CarBrand brand = Parcels.unwrap(scan.getParcelableExtra("brandNum"));
        assertEquals("Audi", brand.name);
        assertTrue(BluetoothManager.sharedManager().isConnected());
    }
}
