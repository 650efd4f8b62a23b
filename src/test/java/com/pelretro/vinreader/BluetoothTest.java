/*
 * Robolectric tests of the Bluetooth flow against stub ModiDongle devices created through the
 * Phone helper. In these tests the two numbers after the name give the hardware version, shown as
 * "2.30" for 2 and 30. Each test starts MainActivity, moves the clock forward with waitMs, and
 * then checks one part of the flow. These parts are the device selector, connection status, the
 * firmware update screen, disconnecting, and reading and writing packets on the shared
 * BluetoothManager.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.activities.UpdateFirmwareActivity;
import com.pelretro.common.kt.dialogs.BluetoothSelectorDialog;
import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.stm32.Stm32CommandId;
import com.pelretro.common.stm32.Stm32Packet;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.activities.InfoActivity;
import com.pelretro.vinreader.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.ModiDongle;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    @Before
    public void setUp() {
        Phone.ready();
    }

    @Test
    public void selectorListsOnlyModiDevicesAndATapConnects() {
        Phone.dongle("modi_2A1B", 2, 30);
        // A second advertised device whose name does not start with modi_, which the selector is
        // expected to leave out.
        new ModiDongle("OBD_55", "00:11:22:33:44:66", 2, 30, new byte[4], "1.0.7").advertise();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the scan time to find the advertised devices.
        Phone.waitMs(4000);

        BluetoothSelectorDialog dialog = Phone.selector();
        // Two devices advertise but only one row appears.
        assertEquals(1, dialog.getAdapter().getItemCount());
        assertEquals("modi_2A1B", dialog.getAdapter().getItems().get(0));

        Phone.tapFirstRow(dialog.findViewById(com.pelretro.common.R.id.recycler_view));
        Phone.waitMs(2000);

        assertEquals("Connected to modi_2A1B", ((TextView) activity.findViewById(R.id.status_label)).getText().toString());
        // Alpha 1 marks the list as usable once connected; after a dropped link it is 0.5.
        assertEquals(1f, activity.findViewById(R.id.recycler_view).getAlpha(), 0f);
        assertFalse(dialog.isShowing());
        // Up to date: no update screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theScanRestartWaitsWhileTheAppIsAway() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.waitMs(4000);
        // A swipe on the empty list starts the restart loop, then the app goes to the background.
        app.get().refreshDevices();
        Phone.waitMs(500);
        // Paused here, the dongle that appears next must not be found until the app resumes.
        app.pause();

        Phone.dongle("modi_2A1B", 2, 30);
        Phone.waitMs(5000);
        // Five seconds pass while the app is paused and the dongle is still not listed.
        assertEquals(0, Phone.selector().getAdapter().getItemCount());

        app.resume();
        Phone.waitMs(5000);
        // After resume the restarted scan lists it.
        assertEquals(1, Phone.selector().getAdapter().getItemCount());
    }

    @Test
    public void anOlderDongleOpensTheFirmwareUpdate() {
        // Hardware 2.29 is below the 2.30 that 2.30 dongles pass with, so the update activity is
        // started.
        Phone.dongle("modi_2A1B", 2, 29);
        MainActivity activity = Phone.startAndConnect();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateFirmwareActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void disconnectingFromTheStatusLabel() {
        ModiDongle dongle = Phone.dongle("modi_2A1B", 2, 30);
        MainActivity activity = Phone.startAndConnect();

        activity.findViewById(R.id.status_label).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect device?", shadowOf(ask).getTitle().toString());
        // Confirming disconnects both the phone side and the dongle and clears the saved device
        // name.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitMs(500);

        assertFalse(BluetoothManager.sharedManager().isConnected());
        assertFalse(dongle.isConnected());
        // The saved name goes, so the next start asks for a device again.
        assertNull(UtilsKt.Companion.getPrefs(activity, "bt_device_name", null));
    }

    @Test
    public void aLinkDroppedByTheDongleIsReported() {
        ModiDongle dongle = Phone.dongle("modi_2A1B", 2, 30);
        MainActivity activity = Phone.startAndConnect();
        TextView status = activity.findViewById(R.id.status_label);
        assertTrue(BluetoothManager.sharedManager().isConnected());

        // The link is ended from the dongle's side, and the app must notice without any user
        // action.
        dongle.dropLink();
        Phone.waitMs(500);

        assertFalse(BluetoothManager.sharedManager().isConnected());
        assertEquals("Click here to select device", status.getText().toString());
        assertEquals(0.5f, activity.findViewById(R.id.recycler_view).getAlpha(), 0f);
    }

    @Test
    public void aboutShowsTheDonglesVersionAndId() {
        Phone.dongle("modi_2A1B", 2, 30);
        Phone.startAndConnect();

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        Phone.waitMs(1000);

        assertEquals("Hardware version: 2.30", ((TextView) info.findViewById(R.id.hw_version_lbl)).getText().toString());
        assertEquals("Interface: 302A1107 42193305", ((TextView) info.findViewById(R.id.interfaceIdLabel)).getText().toString());
    }

    @Test
    public void theBundledFirmwareDependsOnTheDongleName() {
        // "modi_4" names of 10 or more characters are compared with 2.42, others with 2.30.
        Phone.dongle("modi_4A1B2C", 2, 30);
        // "modi_4A1B2C" has 11 characters, so 2.30 is compared with 2.42 and the update screen
        // opens.
        MainActivity modix = Phone.startAndConnect();
        assertEquals(UpdateFirmwareActivity.class.getName(), shadowOf(modix).getNextStartedActivity().getComponent().getClassName());

        // A second setup in the same test, for the 9-character name "modi_4A1B", which is compared
        // with 2.30 and connects without an update.
        Phone.ready();
        Phone.dongle("modi_4A1B", 2, 30);
        MainActivity shortName = Phone.startAndConnect();
        assertTrue(BluetoothManager.sharedManager().isConnected());
        assertNull(shadowOf(shortName).getNextStartedActivity());
    }

    @Test
    public void readingResyncsAfterABadByte() {
        Phone.dongle("modi_2A1B", 2, 30);
        Phone.startAndConnect();

        byte[] version = new Stm32Packet(Stm32CommandId.eCmdDiagReadVer, new byte[]{2, 31}).toByteArray();
        byte[] withNoise = new byte[version.length + 1];
        // One stray byte before a whole version packet; the reader must skip it and still parse
        // version 2.31.
        withNoise[0] = 0x55;
        System.arraycopy(version, 0, withNoise, 1, version.length);
        Phone.notified(withNoise);

        assertEquals("2.31", BluetoothManager.sharedManager().getHwVer());
    }

    @Test
    public void whatIsWrittenThenQueuedReachesTheDongleWhole() {
        ModiDongle dongle = Phone.dongle("modi_2A1B", 2, 30);
        Phone.startAndConnect();
        BluetoothManager bluetooth = BluetoothManager.sharedManager();

        // A bare version request is written first, then a 48-byte packet (8 header plus 40
        // payload) is queued behind it.
        bluetooth.write(new Stm32Packet(Stm32CommandId.eCmdDiagReadVer, null).toByteArray(), null);
        // Longer than what was written, with a whole 20-byte chunk of zeros.
        bluetooth.enqueue(new Stm32Packet(Stm32CommandId.eCmdSetHwFilter, new byte[40]).toByteArray(), null);
        Phone.waitMs(100);

        // The last packet the stub recorded must be the queued one, with all 40 payload bytes.
        Stm32Packet last = dongle.packets.get(dongle.packets.size() - 1);
        assertEquals(Stm32CommandId.eCmdSetHwFilter, last.getCommandId());
        assertEquals(40, last.getPayload().length);
    }

    @Test
    public void onlyTheVersionReplyAnswersTheVersionCheck() {
        Phone.dongle("modi_2A1B", 2, 30);
        Phone.startAndConnect();
        AtomicInteger answers = new AtomicInteger();

        // The callback only counts calls, so the check below shows that the interface-id packet
        // did not answer the check and only the version reply did.
        BluetoothManager.sharedManager().checkForUpdates((app, fw) -> answers.incrementAndGet());
        // Another packet arrives before the dongle's version reply.
        Phone.notified(new Stm32Packet(Stm32CommandId.eCmdGetIfaceId, new byte[]{1, 2, 3, 4}).toByteArray());
        Phone.waitMs(500);

        assertEquals(1, answers.get());
    }

    @Test
    public void aSecondTapWhileConnectingReleasesTheFirstLink() {
        Phone.dongle("modi_2A1B", 2, 30);
        Robolectric.buildActivity(MainActivity.class).setup();
        Phone.waitMs(4000);

        RecyclerView list = Phone.selector().findViewById(com.pelretro.common.R.id.recycler_view);
        // Two taps before the first connection completes.
        Phone.tapFirstRow(list);
        Phone.tapFirstRow(list);
        Phone.waitMs(2000);

        List<BluetoothGatt> gatts = shadowOf(BluetoothManager.sharedManager().getBluetoothDevice()).getBluetoothGatts();
        // Two GATT objects were opened; the first must be closed and the second left connected.
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertTrue(BluetoothManager.sharedManager().isConnected());
    }
}
