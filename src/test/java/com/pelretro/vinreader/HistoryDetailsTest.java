/*
 * Checks HistoryDetailsActivity on one stored session built by scanned(). It covers typed car
 * details being saved, a tapped VIN row copying its VIN and showing its stolen-vehicle record, and
 * the report dialog sharing the chosen files. setUp readies the phone, stores the session and
 * opens the activity with the session's id in the sessionId extra. It then advances the looper one
 * second so the list and fields are filled before each test. scanned is public and static so other
 * tests can reuse it, and it builds its first VIN through HistoryTest.session.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.kt.dialogs.DownloadAlertDialog;
import com.pelretro.vinreader.activities.HistoryDetailsActivity;
import com.pelretro.vinreader.models.StolenInfo;
import com.pelretro.vinreader.models.VinResult;
import com.pelretro.vinreader.models.VinSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryDetailsTest {

    private VinSession session;
    private HistoryDetailsActivity activity;

    /** A scanned session: one stolen VIN, and one found on another module. */
    public static VinSession scanned() throws Exception {
        // Brand Toyota, with one Engine VIN at 0x7E0; the stolen record below is attached to this
        // first result.
        VinSession session = HistoryTest.session("Toyota", new Date(), "AHTBB3QD001234567");
        // The record is saved first, then linked to the result, and the result saved again, so the
        // stored result carries the link.
        StolenInfo stolen = new StolenInfo(new JSONObject("{\"result\":\"Stolen\",\"vin_number\":\"AHTBB3QD001234567\",\"reg_number\":\"GP 77 BX ZN\",\"police_station\":\"Hillbrow\"}"));
        stolen.save();
        VinResult result = session.vinResults().get(0);
        result.stolenInfo = stolen;
        result.save();
        // A second VIN, differing only in its last digit, on the ABS module at 0x7E8. It gives the
        // list the second of its two rows.
        session.createVinResult(BigInteger.valueOf(0x7E8), "ABS", "AHTBB3QD001234568", "VIN");
        // Marks the session completed again, now that the second result is added.
        session.setCompleted();
        return session;
    }

    @Before
    public void setUp() throws Exception {
        Phone.ready();
        session = scanned();
        // The activity finds its session only through the sessionId extra.
        activity = Robolectric.buildActivity(HistoryDetailsActivity.class,
                new Intent().putExtra("sessionId", session.getId())).setup().get();
        Phone.waitMs(1000);
    }

    @Test
    public void detailsAreSavedAsTyped() {
        ((EditText) activity.findViewById(R.id.model_et)).setText("Hilux");
        ((EditText) activity.findViewById(R.id.notes_et)).setText("white, dented door");
        // Saving is checked after a one-second advance, by reading a fresh copy by id, so only
        // what reached the store counts.
        Phone.waitMs(1000);

        VinSession stored = VinSession.findById(VinSession.class, session.getId());
        // The brand was not typed and must stay the one the session was created with.
        assertEquals("Toyota", stored.carBrand);
        assertEquals("Hilux", stored.carModel);
        assertEquals("white, dented door", stored.notes);
    }

    @Test
    public void aTapCopiesTheVinAndShowsTheStolenInfo() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A RecyclerView with no layout has no children; 1000 × 3000 px gives room for both rows.
        Phone.laidOut(list, 1000, 3000);
        assertEquals(2, list.getChildCount());
        // Row 0 is the first result created, the stolen VIN.
        list.getChildAt(0).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("AHTBB3QD001234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("VIN copied", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VIN:   AHTBB3QD001234567", shadowOf(dialog).getTitle().toString());
        ListView rows = dialog.findViewById(R.id.listView1);
        // Three rows, the first being the licence plate taken from reg_number in the stolen
        // record.
        assertEquals(3, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("License plate", ((TextView) first.findViewById(R.id.nameTv)).getText().toString());
        assertEquals("GP 77 BX ZN", ((TextView) first.findViewById(R.id.second_text)).getText().toString());
    }

    @Test
    public void sendReportSharesTheChosenFiles() {
        activity.findViewById(R.id.report_button).performClick();
        // checkbox1 and checkbox3 are ticked; the two file endings asserted below show them to be
        // PDF and CSV.
        DownloadAlertDialog dialog = (DownloadAlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(com.pelretro.common.R.id.checkbox1)).setChecked(true);
        ((android.widget.CheckBox) dialog.findViewById(com.pelretro.common.R.id.checkbox3)).setChecked(true);
        dialog.findViewById(com.pelretro.common.R.id.leftOptBtn).performClick();

        // The started activity is a chooser whose EXTRA_INTENT holds the share. The files arrive
        // in EXTRA_STREAM, PDF first, served under the app's provider authority.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals("com.pelretro.vinreader.activities.provider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("_Toyota_VinReport.pdf"));
        assertTrue(files.get(1).getPath().endsWith("_Toyota_VinReport.csv"));
    }
}
