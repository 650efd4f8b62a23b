/*
 * Exercises SettingsActivity as a user would. Each test opens a fresh activity through open(),
 * works its switches or buttons, and checks a second fresh activity or the stored prefs. It covers
 * switch persistence and the rule that the VIN and odometer scans are not both off. It also covers
 * the language picker restarting MainActivity in French, a QAComboPickerDialog closing with no
 * delegate, and the link and about buttons. button() walks the picker dialog's view tree to find
 * the Select button by its text.
 */
package com.pelretro.vinreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.apachat.loadingbutton.core.customViews.CircularProgressButton;
import com.pelretro.common.kt.dialogs.QAComboPickerDialog;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.activities.InfoActivity;
import com.pelretro.vinreader.activities.MainActivity;
import com.pelretro.vinreader.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Phone.ready();
    }

    private static SettingsActivity open() {
        // Each call builds a new activity, so its switches show what was saved, not what an
        // earlier instance holds.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static SwitchCompat sw(SettingsActivity settings, int id) {
        return settings.findViewById(id);
    }

    @Test
    public void switchesPersistAndShowAgain() {
        SettingsActivity settings = open();
        // Defaults: Europe checking on, km-to-miles off.
        assertTrue(sw(settings, R.id.check_europe_sw).isChecked());
        assertFalse(sw(settings, R.id.showKmToMilesSwitch).isChecked());

        sw(settings, R.id.check_africa_sw).setChecked(false);
        sw(settings, R.id.showZeroModulesSw).setChecked(false);
        sw(settings, R.id.showKmToMilesSwitch).setChecked(true);
        sw(settings, R.id.enable_odo_sw).setChecked(false);

        // A second activity reads everything back. Europe and the VIN scan were never touched and
        // must keep their default on.
        SettingsActivity again = open();
        assertTrue(sw(again, R.id.check_europe_sw).isChecked());
        assertFalse(sw(again, R.id.check_africa_sw).isChecked());
        assertFalse(sw(again, R.id.showZeroModulesSw).isChecked());
        assertTrue(sw(again, R.id.showKmToMilesSwitch).isChecked());
        assertTrue(sw(again, R.id.enable_vin_sw).isChecked());
        assertFalse(sw(again, R.id.enable_odo_sw).isChecked());
        // The pref holds the string "false", not a boolean.
        assertEquals("false", UtilsKt.Companion.getPrefs(again, "check-vin-online-africa", null));
    }

    @Test
    public void oneOfVinAndOdometerScanStaysOn() {
        SettingsActivity settings = open();
        sw(settings, R.id.enable_odo_sw).setChecked(false);
        // Turning the VIN scan off too turns the odometer scan back on.
        sw(settings, R.id.enable_vin_sw).setChecked(false);

        assertFalse(sw(settings, R.id.enable_vin_sw).isChecked());
        assertTrue(sw(settings, R.id.enable_odo_sw).isChecked());
        assertEquals("false", UtilsKt.Companion.getPrefs(settings, "enable-vin-scan", null));
        assertEquals("true", UtilsKt.Companion.getPrefs(settings, "enable-odo-scan", null));
    }

    private static CircularProgressButton button(View view, String text) {
        // Depth-first, in child order. It returns the first CircularProgressButton whose text
        // equals the given text exactly, or null when there is none.
        if (view instanceof CircularProgressButton && ((CircularProgressButton) view).getText().toString().equals(text))
            return (CircularProgressButton) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CircularProgressButton found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void choosingALanguageRestartsTheAppInIt() {
        SettingsActivity settings = open();
        // Defaults to English.
        assertEquals("English", ((TextView) settings.findViewById(R.id.languageTv)).getText().toString());

        settings.findViewById(R.id.language_btn).performClick();
        Phone.waitMs(500);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((Spinner) picker.findViewById(com.pelretro.common.R.id.spinner)).setSelection(1);
        button(picker, "Select").performClick();
        Phone.waitMs(500);

        // Choosing a language starts MainActivity and finishes the settings screen. Building
        // MainActivity from that intent shows French page titles, and a new settings screen names
        // French.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals("Vérifier le VIN", pager.getAdapter().getPageTitle(0));
        assertEquals("Historique", pager.getAdapter().getPageTitle(2));
        assertEquals("French", ((TextView) open().findViewById(R.id.languageTv)).getText().toString());
    }

    @Test
    public void aPickerWithoutADelegateStillCloses() {
        // Built on a new settings activity and never given a delegate, the dialog must still close
        // on dismiss.
        QAComboPickerDialog picker = new QAComboPickerDialog(open());
        picker.show();
        picker.dismiss();
        Phone.waitMs(100);

        assertFalse(picker.isShowing());
    }

    @Test
    public void linksAndAbout() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.termsBtn).performClick();
        Intent terms = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // Only the path ending of each link is asserted, not the host.
        assertTrue(terms.getDataString(), terms.getDataString().endsWith("/terms-and-conditions"));

        settings.findViewById(R.id.privacyBtn).performClick();
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("/api-privacy-policy"));
        settings.findViewById(R.id.eluaBtn).performClick();
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString().endsWith("/licence-agreement"));

        settings.findViewById(R.id.about_btn).performClick();
        // About opens InfoActivity inside the app, not a link.
        assertEquals(InfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
