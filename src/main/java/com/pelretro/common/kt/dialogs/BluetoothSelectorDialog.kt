/*
 * Shows a Bluetooth device picker dialog and reports the user's choices to a
 * BluetoothDialogInterface listener. Device names are passed in through setDevicesList.
 * BtDevicesAdapter resolves each name to a device through the shared Bluetooth manager, and a
 * tapped row calls deviceSelected. showProgress, checkForErrors and hideProgress share the view
 * binding to switch between four states: the loader, an error panel, the device list and the "no
 * devices" text. The binding exists only after the first show(), so every public method except
 * setVinReaderColors must be called after that.
 */
package com.pelretro.common.kt.dialogs

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelretro.common.R
import com.pelretro.common.adapters.AbstractRecycler
import com.pelretro.common.adapters.viewholders.BluetoothHolder
import com.pelretro.common.databinding.DialogBluetoothScanBinding
import com.pelretro.common.util.Constants
import com.pelretro.common.util.UtilsKt

class BluetoothSelectorDialog(context: Context, themeId: Int) : Dialog(context, themeId) {
    /**
     * The adapter copies this listener only in onCreate, so it must be set before the dialog is
     * first shown or row taps will reach no one.
     */
    var interfface:BluetoothDialogInterface? = null
    val adapter = BtDevicesAdapter()
    private val timerLoader = Handler(Looper.getMainLooper())

    private var _binding: DialogBluetoothScanBinding? = null
    /**
     * Throws if read before onCreate has inflated the layout.
     */
    private val binding get() = _binding!!
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = DialogBluetoothScanBinding.inflate(LayoutInflater.from(context), null, false)
        adapter.interfface = interfface
        binding.recyclerView.layoutManager =LinearLayoutManager(context)
        binding.recyclerView.adapter =  adapter

        binding.swipeRefresh.isRefreshing = false
        // Pull-to-refresh stops the swipe spinner at once and uses the dialog's own loader
        // instead. It empties the list, runs the error checks again and asks the listener to
        // rescan.
        binding.swipeRefresh.setOnRefreshListener {
            binding.swipeRefresh.isRefreshing = false
            adapter.clear()
            showProgress()
            binding.statusLabel.text = context.getString(R.string.please_select_a_device)
            interfface?.refreshDevices()
        }
        binding.dialogExitButton.setOnClickListener { dismiss() }
        setCanceledOnTouchOutside(true)

        // Every kind of dismissal reaches the listener: the exit button, a touch outside and back.
        setOnDismissListener { interfface?.dismissDialog() }
        val terms = context.getString(R.string.by_connecting_to_the_device_you_agree_br_to_the_font_color_ffffff_u_terms_and_conditions_u_font_and_font_color_ffffff_u_license_agreement_u_font)
        // The terms string holds HTML markup. On API 24 and up it is parsed with legacy mode, and
        // older releases use the one-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.textTerms.text = Html.fromHtml(terms, Html.FROM_HTML_MODE_LEGACY)
        } else {
            binding.textTerms.text= Html.fromHtml(terms)
        }
        setContentView(binding.root)
    }

    /**
     * Does nothing if called before onCreate, because the binding is not there yet.
     */
    fun setVinReaderColors() {
        if(_binding == null){return}
        binding.dialogBgnd.setBackgroundResource(R.drawable.abc_shape_rounded15_blue_dark)
    }

    override fun show() {
        // The first show() runs onCreate, so the binding below is always set.
        super.show()
        resizeDialog()

        binding.swipeRefresh.isRefreshing = false
        showProgress()
        // If a device name was saved earlier, the label says the dialog is connecting to it;
        // otherwise it asks the user to pick a device.
        val lastDevName = UtilsKt.getPrefs(context, Constants.PREFS_BT_DEVICE_NAME,null)
        if(lastDevName != null){
            binding.statusLabel.text = String.format(context.getString(R.string.connecting_to_devicename), lastDevName)
        }else {
            binding.statusLabel.text = context.getString(R.string.please_select_a_device)
        }
    }

    /**
     * Returns true when an error exists. The error panel and the device list are shown one at a
     * time, never both.
     */
    private fun checkForErrors(): Boolean {
        val error = getError()
        binding.btDisabledView.visibility = if(error != null)View.VISIBLE else View.GONE
        binding.recyclerView.visibility = if(error == null)View.VISIBLE else View.GONE
        binding.btDisabledTv.text = error
        return error != null
    }

    private fun getError(): String? {
        // Bluetooth state and permission are checked first, and the location check runs only when
        // that check finds nothing.
        return checkBtPermission() ?: checkLocationServices()
    }

    private fun checkBtPermission(): String? {
        val permissions = if(UtilsKt.needsBluetoothPermissions(context)) context.getString(R.string.permission_needed) else null
        val bluetoothManager = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)

        // A disabled adapter outranks a missing permission, so with both problems present the user
        // sees "bluetooth disabled".
        return if (!bluetoothManager.adapter.isEnabled) context.getString(R.string.bluetooth_disabled)
        else permissions
    }

    private fun checkLocationServices(): String? {
        val locationManager = (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Only the GPS provider is checked; a network-only location setting still counts as
        // disabled here.
        return if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) context.getString(R.string.enable_location_services)
        else null
    }

    private fun resizeDialog(){
        val height:Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = this.window?.windowManager?.currentWindowMetrics
            val windowInsets = windowMetrics?.windowInsets?.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars())

            // On API 30 and up, the system bar insets are removed from the window height. For
            // example, bounds of 2000 with insets of 100 on top and 50 at the bottom give 1850.
            // Missing metrics or insets give 0.
            height = windowMetrics?.let {
                if (windowInsets != null) {
                    windowMetrics.bounds.height() - windowInsets.top - windowInsets.bottom
                }
                else{
                    0
                }
            }
                ?: 0
        } else {
            val metrics = DisplayMetrics()
            this.window?.windowManager?.defaultDisplay?.getMetrics(metrics)
            height = metrics.heightPixels
        }
        // The dialog takes 60% of that height, so 1850 becomes 1110 pixels, and the full width.
        val dialogHeight = (height * 0.6f)
        this.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight.toInt())
        this.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        );
    }

    private fun showProgress() {
        if(!checkForErrors()){
            binding.loadingIndicator.showLoader()
            binding.noDevicesTv.visibility = View.GONE
        }
        // hideProgress is scheduled after 1500 ms even when an error stopped the loader from
        // showing. That makes it a fixed-length pulse, not one that waits for results.
        timerLoader.postDelayed({
            hideProgress()
        },1500)
    }

    private fun hideProgress() {
        binding.loadingIndicator.hideLoader()
        checkNoDeviceFound()
    }

    private fun checkNoDeviceFound(){
        // The "no devices" text appears only when the list is empty and no error is showing.
        // checkForErrors also refreshes the error panel.
        binding.noDevicesTv.visibility = if(adapter.itemCount == 0 && !checkForErrors()) View.VISIBLE else View.GONE
    }

    /**
     * Needs the binding, so call it only after show(). device.name may be null, and then the label
     * shows "null".
     */
    fun connectingToDevice(device:BluetoothDevice) {
        binding.statusLabel.text =
            String.format(
                context.getString(R.string.connecting_to_devicename),
                device.name
            )
        showProgress()
    }

     /**
      * Replaces the whole list with the given names and then updates the empty-state text.
      */
     fun setDevicesList(deviceNamesList: ArrayList<String>) {
         adapter.items.clear()
         adapter.items.addAll(deviceNamesList)
         adapter.notifyDataSetChanged()
         checkNoDeviceFound()
     }

    fun onPermissionGranted(){
        showProgress()
    }

    /**
     * Rows hold device names. Each name is looked up when bound, so the row shows whatever the
     * shared manager has for that name at that moment.
     */
    inner class BtDevicesAdapter:AbstractRecycler<String, BluetoothHolder>(){
        var interfface:BluetoothDialogInterface? = null
        override fun getLayoutIdFor(viewType: Int): Int {
             return R.layout.item_single_underline
        }

        override fun createViewHolder(view: View, viewType: Int): BluetoothHolder {
            return BluetoothHolder(view)
        }

        override fun updateViewHolder(deviceName: String, holder: BluetoothHolder, viewType: Int, position: Int) {
            // A name the manager does not know gives a null device. That row shows no text and its
            // click listeners are cleared.
            val device = com.pelretro.common.managers.bluetooth.BluetoothManager.sharedManager().getBtDevice(deviceName)?.device
            // A recycled row shows nothing of the device it showed before; a null name shows no text.
            holder.firstLabel.text = device?.name
            holder.firstLabel.setOnClickListener(device?.let { getOnClick(it) })
            holder.root.setOnClickListener(device?.let { getOnClick(it) })
        }

        private fun getOnClick(device: BluetoothDevice):View.OnClickListener{
             return View.OnClickListener{
                    interfface?.deviceSelected(device)
            }
        }
    }

    /**
     * Callbacks to the host: a device picked, a rescan requested and the dialog dismissed.
     */
    interface BluetoothDialogInterface{
        fun deviceSelected(device: BluetoothDevice)
        fun refreshDevices()
        fun dismissDialog()
    }
}
