/*
 * Checks the first screen of a fresh start with permissions granted: three pages titled Check VIN,
 * Brands and History, with Brands (index 1) shown first. With no dongle connected, the status asks
 * for a device and the Bluetooth selector dialog is showing.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelretro.vinreader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensOnBrandsWithTheDeviceSelector() {
        Phone.ready();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Check VIN", pager.getAdapter().getPageTitle(0));
        assertEquals("Brands", pager.getAdapter().getPageTitle(1));
        assertEquals("History", pager.getAdapter().getPageTitle(2));
        assertEquals(1, pager.getCurrentItem());

        TextView status = activity.findViewById(R.id.status_label);
        assertEquals("Please select a device", status.getText().toString());
        // Phone.selector returns null when no selector is shown, so this line then fails with a
        // NullPointerException rather than an assertion.
        assertTrue(Phone.selector().isShowing());
    }
}
