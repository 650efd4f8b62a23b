/*
 * Presents a settings screen whose switches mirror boolean preferences stored as "true"/"false"
 * strings, plus a language picker and buttons that open the firmware update screen, the info
 * screen and web pages. In onCreate each switch gets its listener before its stored value is
 * applied. So applying a value that differs from the layout state also runs onCheckedChanged,
 * which writes it back. The VIN and odometer switches go through enableScanSw, which keeps at
 * least one of them on and saves both. Picking a language stores the locale through LocaleHelper,
 * and dismissing the picker after a pick starts MainActivity and finishes this activity and those
 * below it with the same affinity.
 */
package com.pelretro.vinreader.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import com.pelretro.common.activities.UpdateFirmwareActivity
import com.pelretro.common.kt.dialogs.QAComboPickerDialog
import com.pelretro.common.util.Constants
import com.pelretro.common.util.LocaleHelper
import com.pelretro.common.util.MLog
import com.pelretro.common.util.UtilsKt
import com.pelretro.common.views.ButtonArray
import com.pelretro.vinreader.R
import com.pelretro.vinreader.databinding.ActivitySettingsBinding
import java.util.Locale

class SettingsActivity : Activity(), CompoundButton.OnCheckedChangeListener {

    /**
     * Display name and language code pairs, filled by setCurrentLanguage and handed to the picker,
     * so their positions 0 to 4 must match the when branches in selectLanguage.
     */
    private val languages: ArrayList<Pair<String, String>> = ArrayList()

    /**
     * Applies the stored locale to the base context's configuration before attaching it, so
     * resources this activity resolves use the chosen language; newBase!! throws if null is
     * passed.
     */
    override fun attachBaseContext(newBase: Context?) {
        LocaleHelper.restoreLocale(newBase!!)
        val locale: Locale = LocaleHelper.getLocale(newBase)
        val config = newBase.resources.configuration
        config.locale = locale
        val res = newBase.resources
        res.updateConfiguration(config, res.displayMetrics)
        super.attachBaseContext(newBase)
    }

    private var _binding: ActivitySettingsBinding? = null
    /**
     * Non-null accessor over _binding; it throws if used before onCreate assigns the binding.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        MLog.e("TAG", "onCreate: ${getString(R.string.about)}")
        setCurrentLanguage()

        val context: Context = this
        var defaultStr = "true"
        // Preferences hold text, so the default is passed as a string and parsed; toBoolean gives
        // true only for "true" in any case, and false for anything else.
        val enableServer = UtilsKt.getPrefs(context, Constants.PREFS_CHECK_VIN_ONLINE_EUROPE, defaultStr).toBoolean()
        binding.checkEuropeSw.setOnCheckedChangeListener(this)
        binding.checkEuropeSw.isChecked = enableServer

        defaultStr = enableServer.toString()
        // The Africa default follows the Europe result, e.g. Europe stored as "false" with no
        // Africa entry gives false.
        val enableServerAfrica = UtilsKt.getPrefs(context, Constants.PREFS_CHECK_VIN_ONLINE_AFRICA, defaultStr).toBoolean()
        binding.checkAfricaSw.setOnCheckedChangeListener(this)
        binding.checkAfricaSw.isChecked = enableServerAfrica

        defaultStr = "true"
        val enableVinScan = UtilsKt.getPrefs(context, Constants.PREFS_ENABLE_VIN_SCAN, defaultStr).toBoolean()
        binding.enableVinSw.setOnCheckedChangeListener(this)
        binding.enableVinSw.isChecked = enableVinScan

        defaultStr = enableServer.toString()
        val enableOdoScan = UtilsKt.getPrefs(context, Constants.PREFS_ENABLE_ODO_SCAN, defaultStr).toBoolean()
        binding.enableOdoSw.setOnCheckedChangeListener(this)
        binding.enableOdoSw.isChecked = enableOdoScan

        defaultStr = "true"
        val showZeroCodeModules = UtilsKt.getPrefs(context, Constants.PREFS_SHOW_ZERO_MODULES, defaultStr).toBoolean()
        binding.showZeroModulesSw.setOnCheckedChangeListener(this)
        binding.showZeroModulesSw.isChecked = showZeroCodeModules

        defaultStr = "false"
        val convertToMiles = UtilsKt.getPrefs(context, Constants.PREFS_CONVERT_TO_MILES, defaultStr).toBoolean()
        binding.showKmToMilesSwitch.setOnCheckedChangeListener(this)
        binding.showKmToMilesSwitch.isChecked = convertToMiles

    }

    private fun setCurrentLanguage() {
        languages.clear()
        languages.add(Pair("English", "en"))
        languages.add(Pair("French", "fr"))
        languages.add(Pair("Italian", "it"))
        languages.add(Pair("Spanish", "es"))
        languages.add(Pair("Bulgarian", "bg"))

        // Falls back to index 0, English, when the current language code is not in the list, e.g.
        // "de" shows English.
        var locale = LocaleHelper.getLocale(this).language
        var order: Int = 0
        for (i in 0 until languages.size) {
            if (languages[i].second == locale) {
                order = i
                break
            }
        }
        binding.languageTv.text = languages[order].first
    }

    fun onLanguageClicked(view: View) {
        selectLanguage()
    }

    fun onFirmwareClicked(view: View) {
        // The update screen starts only from the positive button; cancelling the dialog leaves
        // this screen unchanged.
        val alertMessage = AlertDialog.Builder(this, R.style.MyDialogTheme).setTitle(R.string.alert_message_firmware_update).setCancelable(true)
            .setPositiveButton(getString(R.string.alert_button_update_firmware)) { _: DialogInterface, _: Int ->
                val intent = Intent(this, UpdateFirmwareActivity::class.java)
                startActivity(intent)
            }
            .create()
        alertMessage.show()
    }

    fun onDeleteAll(view: View) {

    }

    fun onAboutClicked(view: View) {
        val intent: Intent = Intent(this, InfoActivity::class.java)
        startActivity(intent)
    }

    fun onTerms(view: View) {
        UtilsKt.openUrl(this, "https://vendor.example/page/terms-and-conditions")
    }

    fun onPrivacy(view: View) {
        UtilsKt.openUrl(this, "https://vendor.example/page/api-privacy-policy")
    }

    fun onElua(view: View) {
        UtilsKt.openUrl(this, "https://vendor.example/page/licence-agreement")
    }

    /**
     * Dispatches by view id, except the scan pair, which is compared by reference; each direct
     * branch saves isChecked as "true" or "false".
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if (compoundButton.id == R.id.check_europe_sw) {
            UtilsKt.savePrefs(this, Constants.PREFS_CHECK_VIN_ONLINE_EUROPE, "" + isChecked)
        } else if (compoundButton.id == R.id.check_africa_sw) {
            UtilsKt.savePrefs(this, Constants.PREFS_CHECK_VIN_ONLINE_AFRICA, "" + isChecked)
        } else if (compoundButton == binding.enableVinSw
            || compoundButton == binding.enableOdoSw) {
            enableScanSw(compoundButton)
        } else if (compoundButton.id == R.id.showZeroModulesSw) {
            UtilsKt.savePrefs(this, Constants.PREFS_SHOW_ZERO_MODULES, "" + isChecked)
        } else if (compoundButton.id == R.id.showKmToMilesSwitch) {
            UtilsKt.savePrefs(this, Constants.PREFS_CONVERT_TO_MILES, "" + isChecked)
        }
    }

    // Keeps at least one of the VIN / odometer scans enabled; the 420 tag guards against re-entry
    private fun enableScanSw(buttonView: CompoundButton?) {
        // Returns early while the tag marks an update made below, since each isChecked assignment
        // that changes a switch re-enters onCheckedChanged and would otherwise recurse into this
        // method.
        if (binding.enableVinSw.tag !=  null && binding.enableVinSw.tag as Int == 420)
            return
        var isVinEnabled: Boolean = binding.enableVinSw.isChecked
        var isOdoEnabled: Boolean = binding.enableOdoSw.isChecked
        // Only turning a switch off forces the other on. For example, with odometer already off,
        // turning VIN off leaves VIN off and odometer on. Turning one on needs no correction.
        if (!buttonView!!.isChecked) {
            if (buttonView == binding.enableVinSw)
                isOdoEnabled = true
            else if (buttonView == binding.enableOdoSw)
                isVinEnabled = true
        }
        // The tag has to be cleared after both assignments, or every later tap on either switch
        // would return early and save nothing.
        binding.enableVinSw.tag = 420
        binding.enableVinSw.isChecked = isVinEnabled
        binding.enableOdoSw.isChecked = isOdoEnabled
        binding.enableVinSw.tag = null
        // Both values are saved from the computed locals here, because the nested listener calls
        // for the forced switch returned early and did not save it.
        UtilsKt.savePrefs(this, Constants.PREFS_ENABLE_VIN_SCAN, "" + isVinEnabled)
        UtilsKt.savePrefs(this, Constants.PREFS_ENABLE_ODO_SCAN, "" + isOdoEnabled)
    }

    /**
     * Set only by a confirmed pick and read in onDismiss to decide whether to relaunch the main
     * screen.
     */
    private var languageChanged = false
    fun getLanguageChanged(): Boolean {
        return languageChanged
    }

    fun setLanguageChanged(languageChanged: Boolean) {
        this.languageChanged = languageChanged
    }

    private fun selectLanguage() {
        // Reset on every opening, so dismissing the picker without choosing a language does not
        // relaunch anything.
        languageChanged = false
        var buttons: MutableList<ButtonArray.ButtonArrayEntity> = mutableListOf()
        // The second argument comes back as cmd in onComboSelected; only 0, the select button,
        // applies a language.
        buttons.add(ButtonArray.ButtonArrayEntity(getString(R.string.select), 0))
        buttons.add(ButtonArray.ButtonArrayEntity(getString(R.string.cancel), 1))
        var locale = LocaleHelper.getLocale(this).language
        var order: Int = 0
        for (i in 0 until languages.size) {
            if (languages[i].second == locale) {
                order = i
                break
            }
        }
        val dialog = QAComboPickerDialog(this)
        dialog.dismissOnOk = true
        dialog.setDismissable(true)
        dialog.setTitle("Select Language")
        dialog.setButtondata(buttons)
        dialog.setValues(languages)
        // Preselects the current language using the same lookup as setCurrentLanguage, with the
        // same fallback to English.
        dialog.setSelected(order)
        dialog.setDelegate(object :
            QAComboPickerDialog.QAComboPickerDelegate {
            override fun onComboSelected(btnTitle: String, cmd: Any, output: String, pos: Int) {
                // Ignores a result that arrives after the binding has been cleared.
                if (_binding == null)
                    return
                if (cmd == 0) {
                    // pos indexes the languages list; Spanish and Bulgarian get a country as well,
                    // while the others use language-only locales.
                    when (pos) {
                        0 -> {
                            LocaleHelper.setLocale(this@SettingsActivity, Locale.ENGLISH)
                            binding.languageTv.text = "English"
                            setLanguageChanged(true)
                        }
                        1 -> {
                            LocaleHelper.setLocale(this@SettingsActivity, Locale.FRENCH)
                            binding.languageTv.text = "French"
                            setLanguageChanged(true)
                        }
                        2 -> {
                            LocaleHelper.setLocale(this@SettingsActivity, Locale.ITALIAN)
                            binding.languageTv.text = "Italian"
                            setLanguageChanged(true)
                        }
                        3 -> {
                            LocaleHelper.setLocale(this@SettingsActivity, Locale("es", "ES"))
                            binding.languageTv.text = "Spanish"
                            setLanguageChanged(true)
                        }
                        4 -> {
                            LocaleHelper.setLocale(this@SettingsActivity, Locale("bg", "BG"))
                            binding.languageTv.text = "Bulgarian"
                            setLanguageChanged(true)
                        }
                    }
                }
            }

            override fun onDismiss() {
                // Runs on any dismissal, but acts only after a confirmed pick in this opening of
                // the picker.
                if (getLanguageChanged()) {
                    val intent = Intent(this@SettingsActivity, MainActivity::class.java)
                    startActivity(intent)
                    // Clears this activity and those below it with the same affinity, so the
                    // started MainActivity is rebuilt with the newly stored locale.
                    finishAffinity()
                }
            }
        })
        dialog.show()
    }
}
