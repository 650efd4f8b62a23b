/*
 * Runs a Bluetooth LE scan with service-UUID filters, keeps devices whose name contains an entry
 * of Constants.BLUETOOTH_NAMES, and reports them through mEventHandler. While scanning, two
 * main-thread timers tick every 500 ms: one prunes devices with cleanBtDevices(), the other pushes
 * the current list to the UI. stopScan() cancels both timers and the scanner callback, and scan()
 * calls it first, so a rescan never leaves two sets of timers.
 */
package com.pelretro.common.managers.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.pelretro.common.util.Constants
import com.pelretro.common.util.MLog
import java.util.Locale

/**
 * BluetoothManagerApi21
 * Manage Bluetooth devices
 */
class BluetoothManagerApi21 : BluetoothManager() {
  /**
   * Posts on the main looper, so both timer ticks run on the UI thread.
   */
  val handler = Handler(Looper.getMainLooper())

  override fun scan() {
    stopScan()

    val filters: MutableList<ScanFilter> = ArrayList()

    for (serviceId in Constants.BLUETOOTH_SERVICE_IDS) {
      val uuid = ParcelUuid.fromString("0000$serviceId-0000-0000-0000-000000000000")
      // The compat form places the ID inside the standard Bluetooth base UUID, the usual expansion
      // of a 16-bit service ID.
      val compatUuid = ParcelUuid.fromString("0000$serviceId-0000-1000-8000-00805f9b34fb")
      // The mask limits comparison to the bits set in it, so UUIDs that differ outside those bits
      // still match.
      val mask = ParcelUuid.fromString("0000FFFF-0000-0000-0000-000000000000")

      val uuidFilter = ScanFilter.Builder().setServiceUuid(uuid, mask).build()
      val compatUuidFilter = ScanFilter.Builder().setServiceUuid(compatUuid, mask).build()

      // Uses one fixed UUID as both value and mask, so this filter is the same in every pass of
      // the loop.
      val cypressFilter = ScanFilter.Builder()
        .setServiceUuid(ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
          ParcelUuid.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
        .build()

      filters.add(uuidFilter)
      filters.add(compatUuidFilter)
      filters.add(cypressFilter)

    }

    val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()

    try {
      mBluetoothAdapter.bluetoothLeScanner.startScan(filters, scanSettings, scanCallback)
    } catch (_e: Exception) {
      _e.printStackTrace()
      mEventHandler?.btErrorEncountered("Could not scan for bluetooth devices", null)
    }

    // The timers start whether or not startScan succeeded, and each one reschedules itself until
    // stopScan.
    startCleanTimer()
    startNotifyTimer()
  }

  override fun stopScan() {
    stopCleanTimer()
    stopNotifyTimer()

    try {
      mBluetoothAdapter.bluetoothLeScanner.stopScan(scanCallback)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Scan callback instance
   */
  private val scanCallback: ScanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      if (result.device?.name != null) {
        for (name in Constants.BLUETOOTH_NAMES) {
          // Only the device name is lowercased, using the default locale that LocaleHelper may
          // change, so list entries are compared as stored; break adds a device once even if
          // several names match.
          if (result.device?.name?.lowercase(Locale.getDefault())?.contains(name)!!) {
            putBtDevice(result.device)
            break
          }
        }
      }
    }

    override fun onScanFailed(errorCode: Int) {
      // This default text stays for the feature-unsupported and out-of-hardware codes, which leave
      // it unchanged below.
      var message = "Feature unsupported"
      when (errorCode) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED,
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> {
          message = "Bluetooth Scan failed"
        }
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> {
          message = "Bluetooth error. Please restart the bluetooth"
        }
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED,
        ScanCallback.SCAN_FAILED_OUT_OF_HARDWARE_RESOURCES -> {}
        ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> {
          message = "Scanning too frequently"
        }
        else -> {
          message = ""
        }
      }
      mEventHandler?.btErrorEncountered(message, null)
    }
  }

  /**
   * Notify UI for discovered Bluetooth devices
   */
  private fun notifyUI() {
    MLog.e("BT", "notifyUI: ${mScannedDevices.size} $mScannedDevices")
    mEventHandler?.btDeviceDiscovered()
  }

  /**
   * Timer for cleaning invalid BT devices
   */
  private val cleanDevicesTask = Runnable { tickCleanTimer() }

  private fun startCleanTimer() {
    stopCleanTimer()
    handler.postDelayed(cleanDevicesTask, 500)
  }

  private fun stopCleanTimer() {
    handler.removeCallbacks(cleanDevicesTask)
  }

  /**
   * Reschedules before cleaning so the 500 ms cycle continues; the UI is told only when
   * cleanBtDevices() returns true.
   */
  private fun tickCleanTimer() {
    startCleanTimer()

    if (cleanBtDevices()) {
      notifyUI()
    }
  }

  /**
   * Timer for notify UI
   */
  private val notifyUITask = Runnable { tickNotifyTimer() }

  private fun startNotifyTimer() {
    stopNotifyTimer()
    handler.postDelayed(notifyUITask, 500)
  }

  private fun stopNotifyTimer() {
    handler.removeCallbacks(notifyUITask)
  }

  private fun tickNotifyTimer() {
    startNotifyTimer()
    notifyUI()
  }

  /**
   * Refresh device cache
   *
   * @param gatt gatt connection object
   */
  private fun refreshDeviceCache(gatt: BluetoothGatt) {
    try {
      // Looks up a public no-argument method named refresh by reflection; if it is absent or
      // fails, the exception is only logged.
      val refresh = gatt.javaClass.getMethod("refresh")
      refresh.invoke(gatt)
    } catch (_e: Exception) {
      MLog.d("Exception", _e.toString())
    }
  }
}
