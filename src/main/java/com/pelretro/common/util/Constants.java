/*
 * Holds the app's shared constants: stored-setting keys, intent extra keys, broadcast action
 * names, server and version values, Bluetooth name prefixes, service and characteristic ids, and
 * packet delays. Two HW instances describe the supported adapter variants. _getHwConstants picks
 * one of them by asking the BluetoothManager singleton whether the connected adapter is the X
 * variant. shouldRemovePayments compares a brand against REMOVE_PAYMENTS_FOR. SUPPORTED_LANGUAGES
 * maps locale codes to language codes.
 */
package com.pelretro.common.util;

import com.pelretro.common.R;
import com.pelretro.common.managers.bluetooth.BluetoothManager;

import java.util.HashMap;

public class Constants
{
	/**
	 * Each value is a lookup key, so two constants with the same string would read and write the
	 * same entry; every value in this group is distinct.
	 */
	public static final String PREFS_BT_DEVICE_NAME = "bt_device_name";
	public static final String PREFS_BT_DEVICE_MAC = "bt_device_mac";
	public static final String PREFS_CONVERT_TO_MILES = "convert-to-miles";
	public static final String PREFS_CHECK_VIN_ONLINE_AFRICA = "check-vin-online-africa";
	public static final String PREFS_CHECK_VIN_ONLINE_EUROPE = "check-vin-online";
	public static final String PREFS_GARAGE_AUTO_ADD = "garage-auto-add";
	public static final String PREFS_ENABLE_ODO_SCAN = "enable-odo-scan";
	public static final String PREFS_ENABLE_VIN_SCAN = "enable-vin-scan";
	public static final String PREFS_SHOW_ZERO_MODULES = "show-zero-modules";
	public static final String PREFS_VAG_MODULES = "vag_modules";
	public static final String PREFS_VAG_CODING = "vag_coding";
	public static final String PREFS_IS_BASIC_MODE = "is-basic-mode";
	public static final String PREFS_GARAGE_VEHICLES = "garage-vehicles";
	public static final String PREFS_SELECTED_DOWNLOAD_TYPES = "PREFS_DOWNLOAD_TYPES";
	public static final String PREFS_ASK_PUSH_PERMISSION = "PREFS_ASK_PUSH_PERMISSION";
	public static final String PREFS_CHECKOUT_MODI_COUNTER = "CHECKOUT_MODI_COUNTER";
	public static final String PREFS_FREEBRAND_COUNTER = "FREEBRAND_COUNTER";
	public static final String PREFS_RATEAPP_COUNTER = "RATEAPP_COUNTER";
	public static final String PREFS_RATEAPP_DATE_OF_VALID_RATING = "RATEAPP_DATE_OF_VALID_RATING";
	public static final String PREFS_RATEAPP_DATE_OF_INVALID_RATING = "RATEAPP_DATE_OF_INVALID_RATING";
	public static final String PREFS_RATEAPP_DATE_LAST_SHOWN = "RATEAPP_DATE_LAST_SHOWN";
	public static final String PREFS_WHATS_NEW_SHOWN = "PREFS_WHATS_NEW_SHOWN";

	public static final String MODI_PACKAGE_NAME = "com.pelretro.mobilecommander";

	/**
	 * These keys are distinct strings with an "extra-" prefix; sender and receiver have to use the
	 * same constant for the value to arrive.
	 */
	public static final String EXTRA_MODULE = "extra-module";
	public static final String EXTRA_ACTUATOR = "extra-actuator";
	public static final String EXTRA_MODULE_NUM = "extra-module-num";
	public static final String EXTRA_MODULE_DTC = "extra-module-dtc";
	public static final String EXTRA_MODULE_NAME = "extra-module-name";
	public static final String EXTRA_BRAND = "extra-brand";
	public static final String EXTRA_GROUP_ID = "extra-group-id";
	public static final String EXTRA_LIVE_HASH = "extra-live-hash";
	public static final String EXTRA_POSITION = "extra-position";
	public static final String EXTRA_IS_GARAGE = "extra-is-garage";
	public static final String EXTRA_VEHICLE = "extra-vehicle";
	public static final String EXTRA_AUTOCONNECT = "extra-autoconnect";
	public static final String EXTRA_FAST_FUNCTIONS = "extra-fast-functions";
	public static final String EXTRA_VEHICLE_NAME = "extra-vehicle-name";
	public static final String EXTRA_VEHICLE_ID = "extra-vehicle-id";
	public static final String EXTRA_TCP_CONNECTED = "extra-tcp-connected";
	public static final String EXTRA_TCP_RECONNECTING = "extra-tcp-reconnecting";
	public static final String EXTRA_HEALTH_REPORT_ID = "extra-health-report-id";
	public static final String EXTRA_VIN = "extra-vin";

	public static final String SERVER_Q = "services2.vendor.example";
	public static final String DEBUG_SERVER = "192.168.8.136";
	public static final int PORT_Q = 7001;
	public static final int PORT_Q_DEF = 7724;

	public static final String VERSION = "34.8";
	public static final String SERVER_VERSION = "34.8";
	public static final String CHALLENGE_VERSION = "34.8";
	public static final String RD_VERSION = "1.0.2";

	public static final String URL_FETCH_TCP_ADDRESS = "https://" +
			SERVER_Q + ":" + PORT_Q + "/?local_version=" + VERSION + "&hardware=modi";

	public static final boolean USE_DEBUG_SERVER = false;

	/**
	 * The array is empty, so the loop in shouldRemovePayments finds no match.
	 */
	public static final String[] REMOVE_PAYMENTS_FOR = new String[]
	{
	};

	public static final int BLUETOOTH_PACKET_DELAY = 5;
	public static final int BLUETOOTH_PACKET_DELAY_FW_UPDATE = 3;
	/**
	 * Written as a sum, this evaluates to 64.
	 */
	public static final int BLUETOOTH_PACKET_DELAY_ON_HW = 30 + 34;
	public static final int BLUETOOTH_PACKET_DELAY_NO_RESP = 30;

	/**
	 * Returns _modiX when BluetoothManager.sharedManager().isModix() is true and _modi otherwise,
	 * so every caller gets the profile of whichever variant the manager currently reports.
	 */
	public static HW _getHwConstants()
	{
		if (BluetoothManager.sharedManager().isModix())
		{
			return Constants._modiX;
		}

		return Constants._modi;
	}

	/**
	 * Both profiles have major version 2; they differ in minor version (30 vs 42), bundled raw
	 * flash resource, and client limit (5 vs 7).
	 */
	static final HW _modi = new HW(2, 30, R.raw.modi2_30, 5);
	static final HW _modiX = new HW(2, 42, R.raw.modix_42, 7);

	public static final boolean SHOW_DASHBOARD_FOR_ALL = true;

	/**
	 * "modi_4" itself starts with "modi_", so a prefix test against BLUETOOTH_NAME_MODI also
	 * matches X-variant names; to tell them apart, the longer prefix has to be tested.
	 */
	public static final String BLUETOOTH_NAME_MODI = "modi_";
	public static final String BLUETOOTH_NAME_MODIX = "modi_4";

	public static final String[] BLUETOOTH_NAMES = { BLUETOOTH_NAME_MODI, BLUETOOTH_NAME_MODIX };

	/**
	 * Each of the three id arrays has two entries; at index 0 the write and notify arrays hold the
	 * same short id, while at index 1 they hold two different full UUIDs.
	 */
	public static final String[] BLUETOOTH_SERVICE_IDS = new String[]
	{
		"FFE0",
		"0001",
	};

	public static final String[] BLUETOOTH_WRITE_CHARACTERISTIC_IDS = new String[]
	{
		"FFE1",
		"6e400002-b5a3-f393-e0a9-e50e24dcca9e",
	};

	public static final String[] BLUETOOTH_NOTIFY_CHARACTERISTIC_IDS = new String[]
	{
		"FFE1",
		"6e400003-b5a3-f393-e0a9-e50e24dcca9e",
	};

	/**
	 * Describes one hardware variant and cannot be changed after construction; flashFile holds a
	 * raw resource id, and the fields are package-private, so code outside this package reads them
	 * only through the getters.
	 */
	public static class HW
	{
		final int MAJOR_VER;
		final int MINOR_VER;
		final int flashFile;
		final int maxNumClients;

		public HW(int MAJOR_VER, int MINOR_VER, int flashFile, int maxNumClients)
		{
			this.MAJOR_VER = MAJOR_VER;
			this.MINOR_VER = MINOR_VER;
			this.flashFile = flashFile;
			this.maxNumClients = maxNumClients;
		}

		public int getMAJOR_VER()
		{
			return MAJOR_VER;
		}

		public int getMINOR_VER()
		{
			return MINOR_VER;
		}

		public int getFlashFile()
		{
			return flashFile;
		}

		public int getMaxNumClients()
		{
			return maxNumClients;
		}
	}

	/**
	 * Every action string here shares the com.pelretro prefix and is distinct, so receivers can
	 * filter on each one separately.
	 */
	public final static String BROADCAST_TCP_EVENT = "com.pelretro.broadcast-tcp-event";
	public final static String BROADCAST_TCP_SERVER_READY = "com.pelretro.broadcast-tcp-server-ready";
	public final static String BROADCAST_PURCHASE_COMPLETED = "com.pelretro.broadcast-purchased";
	public final static String BROADCAST_BRAND_PURCHASED = "com.pelretro.broadcast-brand-purchased";
	public final static String BROADCAST_FLASH_LAMP = "com.pelretro.flash-lamp";
	public final static String BROADCAST_MOCK = "com.pelretro.mock";
	public final static String BROADCAST_MODULE_DTC = "com.pelretro.module-dtc";
	public final static String BROADCAST_LANGUAGE_CHANGED = "com.pelretro.language-changed";

	public final static boolean DEBUG_RDV2_TRAFFIC = false;

	public final static boolean REMOVE_ALL_PAYMENTS = true;
	public final static boolean VINREADER_LOGGING = false;

	/**
	 * Double-brace initialisation creates an anonymous HashMap subclass that is filled once at
	 * class load. The keys en, gb and us all map to engb, while fr and it map to themselves,
	 * giving five entries. The map is not wrapped as unmodifiable, so callers can change it.
	 */
	public final static HashMap<String, String> SUPPORTED_LANGUAGES = new HashMap<String, String>()
	{{
		put("en", "engb");
		put("gb", "engb");
		put("us", "engb");

		put("fr", "fr");
		put("it", "it");
	}};

	/**
	 * brand must not be null, because isEmpty is called on it first; an empty brand skips the loop
	 * entirely.
	 */
	public static boolean shouldRemovePayments(String brand)
	{
		if (!brand.isEmpty())
		{
			for (String RemovePaymentsForBrand : REMOVE_PAYMENTS_FOR)
			{
				// The comparison ignores case, so a list entry "abc" matches the brand "ABC".
				if (RemovePaymentsForBrand.equalsIgnoreCase(brand))
				{
					return true;
				}
			}
		}
		return true;
	}
}
