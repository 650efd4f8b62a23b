/*
 * Drives the firmware update against a simulated dongle under Robolectric. One test connects a
 * dongle reporting 2.29 and checks that the bundled image is written and the app restarts. One
 * test checks that the settings button leads to the update screen. Two tests set the dongle not to
 * answer bootloader commands and check how the update fails. Every test starts with Phone.ready,
 * which also disconnects the process-wide BluetoothManager, so an earlier test's connection cannot
 * carry over. Progress is seen only through BluetoothManager.isFirmwareUpdating and the views and
 * dialogs left behind, with the main looper advanced by Phone.waitMs.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.pelretro.common.activities.UpdateFirmwareActivity;
import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.stm32.Stm32CommandId;
import com.pelretro.common.stm32.Stm32Packet;
import com.pelretro.vinreader.activities.MainActivity;
import com.pelretro.vinreader.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import stubs.ModiDongle;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Before
    public void setUp() {
        Phone.ready();
    }

    @Test
    public void anOlderDongleIsFlashedWithTheBundledImage() throws Exception {
        // The dongle reports 2.29, one minor version below the bundled modi2_30 image. After
        // connecting, the next activity MainActivity started is taken as the update intent and
        // replayed below.
        ModiDongle dongle = Phone.dongle("modi_2A1B", 2, 29);
        MainActivity main = Phone.startAndConnect();
        Intent update = shadowOf(main).getNextStartedActivity();

        UpdateFirmwareActivity activity = Robolectric.buildActivity(UpdateFirmwareActivity.class, update).setup().get();
        // The first loop waits up to 4 s (40 × 100 ms) of looper time for the update to begin. The
        // second waits up to 10 s (100 × 100 ms) for it to end. Neither loop fails by itself at
        // its limit; the asserts below then fail instead of the test hanging.
        for (int i = 0; i < 40 && !BluetoothManager.sharedManager().isFirmwareUpdating(); i++)
            Phone.waitMs(100);
        for (int i = 0; i < 100 && BluetoothManager.sharedManager().isFirmwareUpdating(); i++)
            Phone.waitMs(100);

        TextView label = activity.findViewById(com.pelretro.common.R.id.progressLabel);
        // The label's text is passed as the failure message, so a wrong end state shows what the
        // screen said.
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("Update completed in"));
        // Every byte the dongle received must equal the raw resource, read through the same
        // activity's resources.
        try (InputStream bundled = activity.getResources().openRawResource(R.raw.modi2_30)) {
            assertArrayEquals(bundled.readAllBytes(), dongle.image());
        }
        assertEquals("2.30", dongle.version());

        // Then the app lets the dongle go and starts again from its launcher activity.
        Phone.waitMs(1000);
        // Both this and the restart check rely on the one-second advance above.
        assertFalse(BluetoothManager.sharedManager().isConnected());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsFirmwareAsksThenOpensTheUpdate() {
        // No dongle is advertised here: only the path from the button to the started
        // UpdateFirmwareActivity is checked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.firmware_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Only the positive button of the confirmation leads on. The 100 ms advance lets what the
        // click posts run before the started activity is read.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitMs(100);

        assertEquals(UpdateFirmwareActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReplyToAnotherCommandEndsTheUpdate() {
        ModiDongle dongle = Phone.dongle("modi_2A1B", 2, 30);
        // The dongle is set not to answer bootloader commands, so the update's first BtlInit stays
        // unanswered until the foreign reply below arrives.
        dongle.answersBootloader = false;
        Phone.startAndConnect();

        // No intent is given, so the update runs from the bare activity on the dongle just
        // connected.
        Robolectric.buildActivity(UpdateFirmwareActivity.class).setup();
        // The update waits for its first BtlInit's reply; another command's reply comes instead.
        Phone.notified(new Stm32Packet(Stm32CommandId.eCmdGetIfaceId, new byte[]{0, 0}).toByteArray());
        // A second after the foreign reply, the update must have stopped and shown the failure
        // dialog. It must also have sent exactly one BtlInit: the wrong reply ends the wait rather
        // than leading to a resend.
        Phone.waitMs(1000);

        assertFalse(BluetoothManager.sharedManager().isFirmwareUpdating());
        assertEquals("Update failed", ((TextView) ShadowDialog.getLatestDialog().findViewById(com.pelretro.common.R.id.titleTv)).getText().toString());
        // Counts the packets the dongle recorded, by command id.
        long inits = dongle.packets.stream().filter(p -> p.getCommandId() == Stm32CommandId.eCmdBtlInit).count();
        assertEquals(1, inits);
    }

    @Test
    public void aDongleThatNeverAnswersEndsInTheFailureMessage() throws Exception {
        ModiDongle dongle = Phone.dongle("modi_2A1B", 2, 30);
        dongle.answersBootloader = false;
        Phone.startAndConnect();

        UpdateFirmwareActivity activity = Robolectric.buildActivity(UpdateFirmwareActivity.class).setup().get();
        // The update gives up after 15 s without an answer.
        for (int i = 0; i < 200 && BluetoothManager.sharedManager().isFirmwareUpdating(); i++) {
            // Like Phone.waitFor, this sleeps in real time as well as advancing the looper. 200
            // rounds give up to 20 s of each, more than the 15 s give-up.
            Thread.sleep(100);
            Phone.waitMs(100);
        }
        // One more advance, so that the failure dialog is shown after the flag drops.
        Phone.waitMs(100);

        assertFalse(BluetoothManager.sharedManager().isFirmwareUpdating());
        TextView title = ShadowDialog.getLatestDialog().findViewById(com.pelretro.common.R.id.titleTv);
        assertEquals("Update failed", title.getText().toString());
        // The dialog must still be on screen, not only created.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
