/*
 * Tests the History page, the third page of MainActivity's ViewPager, with two stored sessions: a
 * Fiat dated now and a Toyota dated sixty days back. rows() lays the RecyclerView out and reads
 * each visible row, and row(title) finds a view by that reading. Selection, deletion and download
 * then act on those views. The download tests open the DownloadAlertDialog with chosen boxes. They
 * then check either the share intent or, through PickedFolder, the files written to a temporary
 * folder.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelretro.common.kt.dialogs.DownloadAlertDialog;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.activities.HistoryDetailsActivity;
import com.pelretro.vinreader.activities.MainActivity;
import com.pelretro.vinreader.models.VinSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * JUnit makes a fresh folder for each test and removes it afterwards. It stands in for the
     * folder chosen in the system picker.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * One day in milliseconds, 86,400,000. The L suffix keeps it long, and 60 * DAY is
     * 5,184,000,000, which is beyond int range.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private MainActivity activity;
    private VinSession today;
    private VinSession older;
    private RecyclerView list;

    /**
     * Creates and completes a session. With a null vin it gets no result, which
     * sessionsAreGroupedByDate uses to make a session with no modules. Also used by
     * HistoryDetailsTest.
     */
    public static VinSession session(String brand, Date date, String vin) {
        VinSession session = new VinSession(brand);
        session.date = date;
        if (vin != null)
            session.createVinResult(BigInteger.valueOf(0x7E0), "Engine", vin, "VIN");
        session.setCompleted();
        return session;
    }

    @Before
    public void setUp() {
        Phone.ready();
        today = session("Fiat", new Date(), "ZFA19900000912345");
        older = session("Toyota", new Date(System.currentTimeMillis() - 60 * DAY), "AHTBB3QD001234567");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        Phone.waitMs(500);
        // The list is looked up under the parent of container_selection rather than from the
        // activity, which limits the search to the view tree holding the selection bar.
        list = ((View) activity.findViewById(R.id.container_selection).getParent()).findViewById(R.id.recycler_view);
    }

    /** The rows as shown: headers by their text, sessions by their title. */
    private List<String> rows() {
        // Laid out 1000 × 5000 px, so that every row exists as a child.
        Phone.laidOut(list, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row holding a view with id text is a header and is read as "# " plus its text. Any
            // other row is read by its nameTv text, trimmed.
            TextView header = row.findViewById(R.id.text);
            rows.add(header != null ? "# " + header.getText() : ((TextView) row.findViewById(R.id.nameTv)).getText().toString().trim());
        }
        return rows;
    }

    private View row(String title) {
        // A missing title gives index -1, and getChildAt(-1) returns null, so the caller fails
        // with a NullPointerException rather than tapping a wrong row.
        int index = rows().indexOf(title);
        return list.getChildAt(index);
    }

    private TextView selectedCount() {
        return activity.findViewById(R.id.selected_count_tv);
    }

    @Test
    public void sessionsAreGroupedByDate() {
        // Today's Fiat sits under a Today header, and the 60-day-old Toyota under Older.
        assertEquals(Arrays.asList("# Today", "Fiat", "# Older", "Toyota"), rows());

        // A session without results is hidden while "show zero modules" is off.
        session("Opel", new Date(), null);
        // The preference is stored as the string "false".
        UtilsKt.Companion.savePrefs(activity, "show-zero-modules", "false");
        activity.findViewById(R.id.viewPager).post(() -> { });
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        Phone.waitMs(100);
        assertFalse(rows().contains("Opel"));
    }

    @Test
    public void aTapOpensTheDetails() {
        row("Fiat").performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The extra must carry the Fiat session's id; -1 would mean it is missing.
        assertEquals((long) today.getId(), next.getLongExtra("sessionId", -1));
    }

    @Test
    public void longPressAndHeadersSelectAndDeselectClears() {
        // A long press starts selection, shows container_selection and counts 1.
        row("Fiat").performLongClick();
        Phone.waitMs(300);
        assertEquals("1", selectedCount().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_selection).getVisibility());

        // Tapping the Older header adds that group's one session, Toyota, making 2.
        row("# Older").performClick();
        assertEquals("2", selectedCount().getText().toString());

        activity.findViewById(R.id.deselect_btn).performClick();
        assertEquals("0", selectedCount().getText().toString());
    }

    @Test
    public void deletingTheSelectedAfterConfirming() {
        row("Toyota").performLongClick();
        activity.findViewById(R.id.delete_selected_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitMs(300);

        // Both the Toyota row and its Older header are gone, and the stored session is gone too.
        assertEquals(Arrays.asList("# Today", "Fiat"), rows());
        assertEquals(null, VinSession.findById(VinSession.class, older.getId()));
    }

    private DownloadAlertDialog download(boolean pdf, boolean html, boolean csv) {
        // Long-presses Fiat so it is the only selection, opens the download dialog and sets the
        // three boxes. The file endings asserted in the tests show checkbox1 to be PDF, checkbox2
        // HTML and checkbox3 CSV.
        row("Fiat").performLongClick();
        activity.findViewById(R.id.download_selected_btn).performClick();
        DownloadAlertDialog dialog = (DownloadAlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(com.pelretro.common.R.id.checkbox1)).setChecked(pdf);
        ((android.widget.CheckBox) dialog.findViewById(com.pelretro.common.R.id.checkbox2)).setChecked(html);
        ((android.widget.CheckBox) dialog.findViewById(com.pelretro.common.R.id.checkbox3)).setChecked(csv);
        return dialog;
    }

    @Test
    public void downloadSelectedShares() {
        Dialog dialog = download(true, true, true);
        // leftOptBtn shares the files; rightBtn, in the next test, saves them.
        dialog.findViewById(com.pelretro.common.R.id.leftOptBtn).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // SEND_MULTIPLE with three streams, one per ticked format, the PDF first.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        assertTrue(files.get(0).toString(), files.get(0).getLastPathSegment().endsWith("Fiat_VinReport.pdf"));
    }

    @Test
    public void downloadSelectedSavesIntoThePickedFolder() throws Exception {
        Dialog dialog = download(false, true, true);
        dialog.findViewById(com.pelretro.common.R.id.rightBtn).performClick();

        // Saving asks for a folder with ACTION_OPEN_DOCUMENT_TREE, started for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File folder = temp.newFolder("Download");
        // PickedFolder.pick registers the documents provider and returns its tree Uri, which is
        // delivered as if the user had chosen it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PickedFolder.pick(folder)));
        Phone.waitMs(100);

        String[] written = folder.list();
        // Sorted, "csv" comes before "html". The PDF box was off, so exactly two files are
        // written.
        Arrays.sort(written);
        assertEquals(2, written.length);
        assertTrue(written[0], written[0].endsWith("_Fiat_VinReport.csv"));
        assertTrue(written[1], written[1].endsWith("_Fiat_VinReport.html"));
        // The HTML file must have content, not only exist.
        assertTrue(new File(folder, written[1]).length() > 0);
    }
}
