/*
 * Robolectric tests of the VIN search page in MainActivity. setUp shows pager page 0 and keeps the
 * page view. search types a VIN and fires the keyboard's search action, and rows lays out the
 * result list and reads each row as "name: value". The tests cover a stolen VIN with its rows and
 * saved answers, an unknown VIN, services that cannot be reached, and a VIN of the wrong length.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelretro.vinreader.activities.MainActivity;
import com.pelretro.vinreader.managers.StolenManager;
import com.pelretro.vinreader.models.StolenInfo;
import com.pelretro.vinreader.models.VinResult;
import com.pelretro.vinreader.models.VinSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import stubs.StolenVehicleServices;

@RunWith(RobolectricTestRunner.class)
public class CheckVinTest {

    private MainActivity activity;
    private View page;

    @Before
    public void setUp() {
        Phone.ready();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        Phone.waitMs(100);
        // The parent of nothing_found is the search page, and later lookups are made within it
        // instead of the whole activity.
        page = (View) activity.findViewById(R.id.nothing_found).getParent();
    }

    private void search(String vin) {
        EditText field = page.findViewById(R.id.edittext);
        field.setText(vin);
        // Fires the editor action the keyboard's search key would send.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private List<String> rows() {
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Rows exist as children only after measure and layout; a tall size lets the results fit
        // so getChildCount sees them.
        Phone.laidOut(list, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Joins each row's two labels as "name: value" so they can be compared with plain
            // strings.
            rows.add(((TextView) row.findViewById(R.id.nameTv)).getText() + ": " + ((TextView) row.findViewById(R.id.second_text)).getText());
        }
        return rows;
    }

    @Test
    public void aStolenVinShowsTheServicesAnswer() {
        // The starting count is kept so the check below holds whatever the database already
        // contains.
        long saved = StolenInfo.count(StolenInfo.class);
        search("ZFA19900000912345");
        // Polls until the answer arrives and rows are shown.
        Phone.waitFor(() -> !rows().isEmpty());

        List<String> rows = rows();
        assertEquals("Source: Register IT", rows.get(0));
        assertTrue(rows.toString(), rows.contains("License plate: FV 318 KP"));
        assertTrue(rows.toString(), rows.contains("City stolen: Milano"));
        // Both answers are kept in the database.
        assertEquals(saved + 2, StolenInfo.count(StolenInfo.class));
    }

    /** Searches the VIN and waits for the page to say that nothing was found. */
    private void searchFindsNothing(String vin) {
        search(vin);
        View nothingFound = page.findViewById(R.id.nothing_found);
        // Waits until the nothing-found view is shown before checking that the list is empty.
        Phone.waitFor(() -> nothingFound.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, nothingFound.getVisibility());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void anUnknownVinShowsNoResults() {
        searchFindsNothing("VF1AAAAA012345678");
    }

    @Test
    public void aSearchEndsWhenTheServicesCannotBeReached() {
        // With the stub services stopped, the search must still end in the nothing-found state.
        StolenVehicleServices.stop();
        searchFindsNothing("ZFA19900000912345");
    }

    @Test
    public void aVinOfAnotherLengthIsRefused() {
        // 16 characters, one short, so the search is refused with a toast and the list stays
        // empty.
        search("ZFA1990000091234");
        Phone.waitMs(100);

        assertEquals("Invalid VIN: a VIN has 17 characters", ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }
}
