/*
 * Builds analytics event bundles and logs them through the Firebase Analytics instance held by the
 * Application singleton. Each public method puts its arguments and the default locale's
 * three-letter country code into a Bundle under fixed keys, then logs it under an event name. The
 * two search wrappers differ only in the event name they pass to search. No state is kept between
 * calls.
 */
package com.pelretro.vinreader.util;

import android.os.Bundle;

import com.pelretro.vinreader.Application;

import java.util.Locale;

public class FbaseAnalitycsEvents {

    // Fields for events:

    private static final String VIN = "vin";
    private static final String IS_SCANNED = "is_scanned";
    private static final String IS_STOLEN = "is_stolen";
    private static final String SOURCE = "source";
    private static final String COUNTRY_CODE = "country_code";
    private static final String BRAND = "brand";

    // Events:

    public static void searchStolenCars24(String vin, String source, boolean isStolen, boolean isScanned) {
        search("search_stolencars24", vin, source, isStolen, isScanned);
    }

    public static void searchStolenVehicles(String vin, String source, boolean isStolen, boolean isScanned) {
        search("search_stolenvehicles", vin, source, isStolen, isScanned);
    }

    /**
     * Takes the event name from the caller, so the wrappers and any other caller share one bundle
     * layout.
     */
    public static void search(String eventName, String vin, String source, boolean isStolen, boolean isScanned) {
        // Local variables:

        String countryCode = Locale.getDefault().getISO3Country();
        Bundle data = new Bundle();

        // Sending data:

        data.putString(VIN, vin);
        data.putString(SOURCE, source);
        // Booleans go in as the strings "1" or "0", not Bundle booleans: isStolen true gives
        // is_stolen="1".
        data.putString(IS_STOLEN, (isStolen)? "1" : "0");
        data.putString(IS_SCANNED, (isScanned)? "1" : "0");
        data.putString(COUNTRY_CODE, countryCode);

        // The Application instance and its mFirebaseAnalytics must be set before any event method
        // runs.
        Application.getInstance().mFirebaseAnalytics.logEvent(eventName, data);
    }

    public static void selectBrand(String brand) {
        // Local variables:

        String countryCode = Locale.getDefault().getISO3Country();
        Bundle data = new Bundle();

        // Sending data:

        data.putString(BRAND, brand);
        data.putString(COUNTRY_CODE, countryCode);

        Application.getInstance().mFirebaseAnalytics.logEvent("select_brand", data);
    }

    /**
     * Sends only the country code, under the fixed name "app_start".
     */
    public static void appStart() {
        // Local variables:

        String countryCode = Locale.getDefault().getISO3Country();
        Bundle data = new Bundle();

        // Sending data:

        data.putString(COUNTRY_CODE, countryCode);

        Application.getInstance().mFirebaseAnalytics.logEvent("app_start", data);
    }
}
