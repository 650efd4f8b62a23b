/*
 * Shows one saved VIN reading session from the history and lets the user edit its car details and
 * export its results. onCreate loads the VinSession named by the intent's session id, fills the
 * text fields and the list, and wires every field to a shared watcher that writes all five fields
 * back to the session and saves it. Tapping a result copies its VIN and may open a stolen-car
 * dialog. The report button asks whether to share or save PDF, HTML or CSV files. On API 23–28 a
 * missing storage permission parks the choice in pendingTypes until the permission callback
 * resumes it.
 */
package com.pelretro.vinreader.activities

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.DocumentsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ListView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelretro.common.activities.BaseActivity
import com.pelretro.common.kt.dialogs.DownloadAlertDialog
import com.pelretro.common.util.UtilsKt
import com.pelretro.vinreader.R
import com.pelretro.vinreader.adapters.ModulesAdapter
import com.pelretro.vinreader.adapters.StolenInfoAdapter
import com.pelretro.vinreader.databinding.ActivityHistoryBinding
import com.pelretro.vinreader.models.StolenInfo
import com.pelretro.vinreader.models.VinSession
import com.pelretro.vinreader.util.UtilsVin

class HistoryDetailsActivity : BaseActivity() {
    private var _binding: ActivityHistoryBinding? = null
    /**
     * checkNotNull throws IllegalStateException when _binding is null, so code that can run after
     * a delay checks _binding first.
     */
    private val binding get() = checkNotNull(_binding)


    /**
     * Holds only the most recently started save timer; each text change replaces the reference.
     */
    private var timer: CountDownTimer? = null

    private lateinit var mAdapter: ModulesAdapter
    lateinit var vinSession: VinSession
    /**
     * Intent extra key under which the caller passes the session's database id.
     */
    private val SESSION_ID = "sessionId"
    /**
     * File types chosen while a storage permission request is in flight; the permission callback
     * uses them and clears them.
     */
    private var pendingTypes: List<DownloadAlertDialog.DownloadTypes>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra falls back to id -1, which is passed straight to the lookup.
        vinSession =
            VinSession.findById(VinSession::class.java, intent.getLongExtra(SESSION_ID, -1L))

        mAdapter = ModulesAdapter(this)

        // Every tap copies the VIN and shows a toast; the stolen-info dialog opens only when
        // stolen data exists and carIsStolen() is true.
        mAdapter.setOnItemClickListener { info, stolenInfo ->
            UtilsKt.copyToClipboard(this, info.vin)
            Toast.makeText(this, getString(R.string.vin_copied), Toast.LENGTH_SHORT).show()
            if (stolenInfo != null && stolenInfo.carIsStolen()) displayStolenInfo(stolenInfo)
        }

        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = mAdapter

        binding.titleBar.text = getString(R.string.title_history)
        binding.loadingIndicator.visibility = View.INVISIBLE

        binding.brandEt.addTextChangedListener(watcher)
        binding.modelEt.addTextChangedListener(watcher)
        binding.engineEt.addTextChangedListener(watcher)
        binding.yearEt.addTextChangedListener(watcher)
        binding.notesEt.addTextChangedListener(watcher)

        initVinSession()
    }

    private fun initVinSession() {
        // The setText calls below fire the shared watcher, so loading a session also schedules a
        // save of the same values.
        if( _binding == null ) return
        binding.brandEt.setText(vinSession.carBrand)
        binding.modelEt.setText(vinSession.carModel)
        binding.engineEt.setText(vinSession.carEngine)
        binding.yearEt.setText(vinSession.carYear)
        binding.notesEt.setText(vinSession.notes)
        initRecyclerView(vinSession)
    }

    // Saves the edited car details 800 ms after a change
    private val watcher: TextWatcher = object : TextWatcher{
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Each change starts a new 800 ms one-shot timer; onTick is empty because only the
            // finish matters.
            timer = object : CountDownTimer(800, 800){
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    // Skips the save when the view binding is gone by the time the timer fires.
                    if( _binding == null ) return

                    // All five fields are read and saved together, whichever field changed.
                    vinSession.carBrand = binding.brandEt.text.toString()
                    vinSession.carModel = binding.modelEt.text.toString()
                    vinSession.carYear = binding.yearEt.text.toString()
                    vinSession.carEngine = binding.engineEt.text.toString()
                    vinSession.notes = binding.notesEt.text.toString()
                    vinSession.save()
                }
            }.start()
        }
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    }

    private fun initRecyclerView(vinSession: VinSession) {
        // With zero results a toast is shown and the report button and list are left as the layout
        // sets them.
        if (vinSession.vinResults().size == 0) {
            Toast.makeText(this, R.string.alert_title_no_results_found, Toast.LENGTH_LONG).show()
            return
        }

        // The report button appears only when there is at least one result to export.
        findViewById<View>(R.id.report_button)!!.visibility = View.VISIBLE
        mAdapter.items = vinSession.vinResults()
    }

    private fun displayStolenInfo(stolenInfo: StolenInfo) {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val popupView: View = inflater.inflate(R.layout.dialog_stolen_info, null)
        builder.setView(popupView)
        // The dialog title is the stolen record's VIN, and the list shows its infoTuples rows.
        builder.setTitle("VIN:   " + stolenInfo.vin)
        (popupView.findViewById<View>(R.id.listView1) as ListView).adapter = StolenInfoAdapter(
            this,
            R.layout.list_item,
            stolenInfo.infoTuples
        )
        builder.show()
    }

    /**
     * The View argument is not used; the button only opens the share-or-save dialog.
     */
    fun onSendReport(ignoredView: View?) {
        onDownloadSelected()
    }

    // region generate files

    private fun onDownloadSelected() {
        val dialog = DownloadAlertDialog(this)
        dialog.showWith(
            getString(R.string.choose_action),
            getString(R.string.do_you_want_to_share_the_report_or_save_it_to_the_device),
            getString(R.string.share),
            getString(R.string.save_to_device),
        )

        // The write permission is requested only on API 23–28 when it is denied. The chosen types
        // are kept in pendingTypes so onRequestPermissionsResult can resume the share.
        dialog.onLeftOptPressed = View.OnClickListener {
            val result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && result == PackageManager.PERMISSION_DENIED){

                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    SHARE_FILE_PERMISSION)

                pendingTypes = dialog.selectedTypes()
                dialog.dismiss()
            } else {
                shareFile(dialog.selectedTypes())
                dialog.dismiss()
            }
        }

        dialog.onRightPressed = View.OnClickListener {
            val result = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

            // This is the same version and permission check as for sharing, but it uses
            // DOWNLOAD_FILE_PERMISSION so the callback resumes downloadFile instead.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && result == PackageManager.PERMISSION_DENIED)){
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    DOWNLOAD_FILE_PERMISSION)

                pendingTypes = dialog.selectedTypes()
                dialog.dismiss()
            } else {
                downloadFile(dialog.selectedTypes())
                dialog.dismiss()
            }
        }
    }

    private fun shareFile(types: List<DownloadAlertDialog.DownloadTypes>){
        val files = arrayListOf<Uri>()

        // If any generator returns null, the whole method returns and nothing is shared, even
        // files already generated.
        types.forEach { type ->
            val file = when (type) {
                DownloadAlertDialog.DownloadTypes.PDF -> UtilsVin.generatePDF(this, vinSession)
                DownloadAlertDialog.DownloadTypes.HTML -> UtilsVin.generateHtml(this, vinSession)
                DownloadAlertDialog.DownloadTypes.CSV -> UtilsVin.generateCsv(this, vinSession)
            } ?: return
            // FileProvider throws IllegalArgumentException unless this authority and the file's
            // folder are set up for the provider.
            files.add(FileProvider.getUriForFile(this, "com.pelretro.vinreader.activities.provider", file))
        }

        UtilsKt.shareFiles(this, files)
    }

    private fun downloadFile(types: List<DownloadAlertDialog.DownloadTypes>){
        // The folder picker answers in a separate callback, so the chosen types are kept in this
        // field until it runs.
        selectedTypes = types

        val uri: Uri =  Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

        // EXTRA_INITIAL_URI exists only from API 26, so older versions open the picker at its
        // default location.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
        }
        result.launch(intent)
    }

    private var selectedTypes: List<DownloadAlertDialog.DownloadTypes>? = null

    /**
     * Registered as a property initializer so that registration happens before the activity
     * starts, as the Activity Result API requires.
     */
    private val result = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled picker returns no data; the callback then exits and leaves selectedTypes as
        // it was.
        val resultIntent = it.data ?: return@registerForActivityResult
        val data = resultIntent.data

        // Files are generated and saved one type at a time into the picked tree URI; a null file
        // stops the loop, and files saved before it stay.
        selectedTypes?.forEach { type ->
            val file = when (type) {
                DownloadAlertDialog.DownloadTypes.PDF -> UtilsVin.generatePDF(this, vinSession)
                DownloadAlertDialog.DownloadTypes.HTML -> UtilsVin.generateHtml(this, vinSession)
                DownloadAlertDialog.DownloadTypes.CSV -> UtilsVin.generateCsv(this, vinSession)
            } ?: return@registerForActivityResult

            UtilsVin.saveFileToDir(this, file, data)
        }

        selectedTypes = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only one permission is requested, so only grantResults[0] is checked. For example, PDF
        // and CSV picked for sharing on API 28 are kept in pendingTypes, and a grant here calls
        // shareFile with both.
        if( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // pendingTypes is null when no share or download is pending, so the user is asked to retry.
            if(pendingTypes == null){
                Toast.makeText(this, getString(R.string.permission_granted_please_try_again), Toast.LENGTH_SHORT).show()
                return
            }

            when(requestCode){
                DOWNLOAD_FILE_PERMISSION -> {
                    downloadFile(pendingTypes!!)
                }
                SHARE_FILE_PERMISSION -> {
                    shareFile(pendingTypes!!)
                }
            }
        }

        // Runs whether the permission was granted or denied, so a denied request discards the
        // pending choice.
        pendingTypes = null
    }


    /**
     * Bluetooth connection events are not used on this screen.
     */
    override fun btConnectingTo(device: BluetoothDevice?) {

    }

    // endregion

    companion object {
        /**
         * These request codes tell onRequestPermissionsResult whether to resume a save or a share.
         */
        private const val DOWNLOAD_FILE_PERMISSION = 7764
        private const val SHARE_FILE_PERMISSION = 7765
    }
}
