/*
 * Gathers static helpers for an Android app: date text conversion, dp and pixel math, main-looper
 * scheduling, typed reads from loosely typed maps, small map builders, one shared private
 * preferences file, intents for store pages, links, mail and sharing, Bluetooth and location
 * permission checks and requests, PDF output to the external cache, byte and hex-string checks,
 * chunked logging, vibration, and VIN model-year lookup. Every member sits in the companion
 * object. Apart from the shared date formatter, the preferences file and the mutable xorKey field,
 * nothing is kept between calls. The permission helpers work as a pair:
 * requestedBluetoothPermissions first calls needsBluetoothPermissions and asks the system only
 * when that returns true.
 */
package com.pelretro.common.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.print.pdf.PrintedPdfDocument
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelretro.common.R
import com.pelretro.common.activities.ApplicationCmn
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class UtilsKt {
    companion object {
        /**
         * A single-method callback for callers that signal completion through an interface rather
         * than a Kotlin lambda.
         */
        interface FinishedCallback {
            fun finished()
        }

        @JvmField
        var xorKey =  byteArrayOf()

        /**
         * One formatter instance is shared by stringFromDate and dateFromString. The 'T' and 'Z'
         * are quoted literals, so no zone offset is written or read, and times use the default
         * time zone.
         */
        @SuppressLint("SimpleDateFormat")
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale(""))

        fun stringFromDate(date: Date?): String {
            return dateFormat.format(date)
        }

        /**
         * Returns null when the text does not match the shared pattern, because ParseException is
         * caught and only printed.
         */
        fun dateFromString(s: String?): Date? {
            var date: Date? = null
            try {
                date = dateFormat.parse(s)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return date
        }

        /**
         * Builds a fresh formatter on each call, giving day.month.year followed by 24-hour hours
         * and minutes.
         */
        fun humanReadableDate(date: Date?): String {
            val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale(""))
            return fmt.format(date)
        }


        // This method converts dp unit to equivalent pixels, depending on device density.
        fun convertDpToPixel(c: Context, dp: Float): Float {
            // Multiplies by the display density, then rounds to a whole pixel: 10 dp at density
            // 2.75 gives 27.5, which rounds to 28.0.
            val resources = c.resources
            val metrics = resources.displayMetrics
            val px = dp * metrics.density
            return Math.round(px).toFloat()
        }

        // This method converts device specific pixels to density independent pixels.
        fun convertPxToDp(c: Context, px: Float): Float {
            // The inverse of convertDpToPixel, also rounded: 28 px at density 2.75 gives 10.18…,
            // which rounds to 10.0.
            val resources = c.resources
            val metrics = resources.displayMetrics
            val dp = px / metrics.density
            return Math.round(dp).toFloat()
        }


        /**
         * Runs the callback on the main thread after msecs milliseconds, whichever thread makes
         * the call.
         */
        fun delayMsecs(msecs: Int,  finishedCallback: () -> Unit) {
            val h = Handler(Looper.getMainLooper())
            val r = Runnable { finishedCallback.invoke() }
            h.postDelayed(r, msecs.toLong())
        }


        /**
         * Posts to the main looper exactly as delayMsecs does.
         */
        fun delayMsecsMainThread(msecs: Int,  finishedCallback: () -> Unit) {
            val h = Handler(Looper.getMainLooper())
            val r = Runnable { finishedCallback.invoke() }
            h.postDelayed(r, msecs.toLong())
        }


        /**
         * Even when called on the main thread, the callback runs later, after the current message
         * finishes, not inline.
         */
        fun runOnMainThread( finishedCallback: () -> Unit) {
            val h = Handler(Looper.getMainLooper())
            h.post { finishedCallback() }
        }

        /**
         * Handler() binds to the calling thread's Looper, so the callback runs later on that same
         * thread; a thread without a Looper makes the constructor throw.
         */
        fun runOnNewThread( finishedCallback: () -> Unit) {
            val h = Handler()
            h.post { finishedCallback() }
        }

        /**
         * The runtime type of defValue selects which raw types are accepted. A String default
         * takes a String, or an Int, Double or Float formatted as text. An Int default takes an
         * Int or a parsable String. A Double default takes a Double or a String. A Float default
         * takes a String or a Double. A Boolean default takes only a Boolean. Any other
         * combination, a null value or an absent key leaves defValue. For example, defValue 0 with
         * "42" gives 42, while "4x" throws inside the try and gives 0.
         */
        fun <T> parseFromHash(response: Map<String,Any?>, key: String?, defValue: T): T {
            var retVal: T = defValue
            val val1 = response[key]
            try {
                if (response[key] != null) {
                    if (defValue is String) {
                        if( val1 is String ) { retVal = val1 as T }
                        else if( val1 is Int || val1 is Double || val1 is Float ) { retVal = "$val1" as T }
                    } else if (defValue is Int) {
                        if( val1 is String ) { retVal = val1.toInt() as T }
                        else if( val1 is Int) {retVal = val1 as T }
                    } else if (defValue is Double) {
                        if( val1 is String ) { retVal = val1.toDouble() as T }
                        else if( val1 is Double) {retVal = val1 as T }
                    } else if (defValue is Float) {
                        if( val1 is String ) { retVal = val1.toFloat() as T }
                        else if( val1 is Double) {retVal = val1.toFloat() as T }
                    } else if (defValue is Boolean) {
                        if( val1 is Boolean) { retVal = val1 as T }
                    }
                }
            } catch (e: Exception) {
                MLog.w("Utils.parseFromHash", "unable to parse: \"${val1}${retVal}")
            }
            return retVal
        }

        // creates a new hashtable
        fun hash(): HashMap<String, Any?> {
            return HashMap<String, Any?>()
        }

        /**
         * Unlike the larger overloads, this one takes a non-null value.
         */
        fun hash(key: String, val1: Any): HashMap<String, Any?> {
            val retVal = HashMap<String,Any?>()
            retVal[key] = val1
            return retVal
        }

        fun hash(key1: String, val1: Any?, key2: String, val2: Any?): HashMap<String, Any?> {
            val retVal = HashMap<String,Any?>()
            retVal[key1] = val1
            retVal[key2] = val2
            return retVal
        }

        fun hash(key1: String, val1: Any?, key2: String, val2: Any?, key3: String, val3: Any?): HashMap<String, Any?> {
            val retVal = HashMap<String,Any?>()
            retVal[key1] = val1
            retVal[key2] = val2
            retVal[key3] = val3
            return retVal
        }

        fun hash(key1: String, val1: Any?, key2: String, val2: Any?, key3: String, val3: Any?, key4: String, val4: Any?): HashMap<String, Any?> {
            val retVal = HashMap<String,Any?>()
            retVal[key1] = val1
            retVal[key2] = val2
            retVal[key3] = val3
            retVal[key4] = val4
            return retVal
        }

        fun hash(key1: String, val1: Any?, key2: String, val2: Any?, key3: String, val3: Any?, key4: String, val4: Any?, key5: String, val5: Any?): HashMap<String, Any?> {
            val retVal = HashMap<String,Any?>()
            retVal[key1] = val1
            retVal[key2] = val2
            retVal[key3] = val3
            retVal[key4] = val4
            retVal[key5] = val5
            return retVal
        }

        fun hash(key1: String, val1: Any?, key2: String, val2: Any?, key3: String, val3: Any?, key4: String, val4: Any?, key5: String, val5: Any?, key6: String, val6: Any?): HashMap<String, Any?> {
            val retVal = HashMap<String,Any?>()
            retVal[key1] = val1
            retVal[key2] = val2
            retVal[key3] = val3
            retVal[key4] = val4
            retVal[key5] = val5
            retVal[key6] = val6
            return retVal
        }

        /**
         * Looks up a static int field by name on the given class. getInt ignores its argument for
         * a static field. A missing field, a null name or any other reflection error returns -1.
         */
        @SuppressLint("DiscouragedApi")
        fun getResId(resName: String?, c: Class<*>): Int {
            return try {
                val idField = c.getDeclaredField(resName)
                idField.getInt(idField)
            } catch (e: Exception) {
                -1
            }
        }

        ////////////////////////////// PREFERENCES ///////////////////////

        fun savePrefs(context: Context, key: String?, value: String?) {
            // All preference helpers read and write the same private preferences file under this
            // fixed name, so keys from every caller share one namespace.
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(key, value)
            // apply() updates memory at once and writes to disk in the background, so a following
            // getPrefs call already sees the new value.
            editor.apply()
        }

        /**
         * Returns defValue, which is null unless given, when the key is absent.
         */
        fun getPrefs(context: Context, key: String?, defValue: String? = null): String? {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            return prefs.getString(key, defValue)
        }

        fun savePrefsBool(context: Context, key: String?, value: Boolean) {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean(key, value)
            editor.apply()
        }


        fun getPrefsBool(context: Context, key: String?, defValue: Boolean): Boolean {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            return prefs.getBoolean(key, defValue)
        }

        fun savePrefsInt(context: Context, key: String?, value: Int) {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt(key, value)
            editor.apply()
        }

        fun getPrefsInt(context: Context, key: String?, defValue: Int): Int {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            return prefs.getInt(key, defValue)
        }

        fun savePrefsLong(context: Context, key: String?, value: Long) {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong(key, value)
            editor.apply()
        }

        fun getPrefsLong(context: Context, key: String?, defValue: Long): Long {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            return prefs.getLong(key, defValue)
        }

        /**
         * Unlike the typed getters, this tells a stored value apart from the default.
         */
        fun hasPrefsKey(context: Context, key: String?): Boolean {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            return prefs.contains(key)
        }

        fun removePrefsKey(context: Context, key: String?) {
            val prefs = context.getSharedPreferences("VinReader", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove(key)
            editor.apply()
        }

        /**
         * Tries the store app's market scheme first. When no activity handles it, the catch opens
         * the same details page over https in any browser.
         */
        fun openPlayStore(context: Context, packageName: String) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }

        /**
         * Opens the store page of the app that is running this code.
         */
        fun openPlayStore(context: Context) {
            val packageName = context.packageName
            openPlayStore(context, packageName)
        }

        /**
         * Hides the soft keyboard for whichever view has focus. If nothing is focused, both
         * branches are skipped and nothing changes. Any exception from the system service is only
         * printed.
         */
        fun hideKeyboard(activity: Activity) {
            try {
                val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (activity.currentFocus != null) inputManager.hideSoftInputFromWindow(
                    activity.currentFocus!!.windowToken,
                    0
                )
                val v = activity.currentFocus
                if (v != null) {
                    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                        v.windowToken, 0
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Maps the device language code through Constants.SUPPORTED_LANGUAGES. A code not in the
         * map falls back to "engb".
         */
        fun getLang(): String? {
            val lang = Locale.getDefault().language
            return if (Constants.SUPPORTED_LANGUAGES.containsKey(lang)) Constants.SUPPORTED_LANGUAGES[lang] else "engb"
        }

        /**
         * There is no fallback here, so a URL no app can handle raises the startActivity exception
         * to the caller.
         */
        fun openUrl(context: Context, url: String?) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        /**
         * Tries the app's page scheme first. Any exception, not only ActivityNotFoundException,
         * falls back to the web page named by pageName.
         */
        fun openFacebook(context: Context, uid: String, pageName: String) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$uid")))
            } catch (e: Exception) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/$pageName")))
            }
        }

        /**
         * Uses the object returned by ApplicationCmn.getInstance() as the context, so callers need
         * no Context of their own.
         */
        fun copyToClipboard(text: String?) {
            copyToClipboard(
                ApplicationCmn.getInstance(),
                text
            )
        }

        /**
         * Replaces the primary clip with plain text under an empty label.
         */
        fun copyToClipboard(context: Context, text: String?) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
            val clip: ClipData = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip)
        }


        /**
         * Wraps the send intent in a chooser, so the user picks the mail or messaging app each
         * time.
         */
        fun prefilEmail(context: Context, subject: String, content: String) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, content)
            context.startActivity(Intent.createChooser(intent, "Send feedback..."))
        }

        /**
         * Casts each element, so any non-String entry throws ClassCastException instead of being
         * skipped.
         */
        fun objectListToStringList(ids: Array<Any>): Array<String> {
            return Array(ids.size) { ids[it] as String }
        }


        /**
         * Sizes the buffer from available(), reads once and decodes the bytes as UTF-8. An
         * IOException prints and returns null. A null fileName fails at the !! before the try can
         * help.
         */
        fun loadJSONFromAsset(context: Context, fileName: String?): String? {
            try {
                val manager = context.assets
                val `is` = manager.open(fileName!!)
                val size = `is`.available()
                val buffer = ByteArray(size)
                `is`.read(buffer)
                `is`.close()

                return String(buffer, StandardCharsets.UTF_8)
            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }

        }

        /**
         * Returns the builder without showing it; the caller must call show(). The neutral close
         * button has a null listener, so it only dismisses the dialog, and only the positive
         * button reaches listener.
         */
        fun askPermissionDialog(activity: Activity, title: String?, message: String?, btnText: String?,
                                listener: DialogInterface.OnClickListener?): AlertDialog.Builder {
            val dlg = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(activity.getString(R.string.close), null)
                .setPositiveButton(btnText, listener)
            return dlg
        }

        /**
         * Opens the system's app-details screen for this package, where the user can grant
         * permissions that were denied before.
         */
        fun goToSettings(activity: Activity) {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            activity.startActivity(intent)
        }

        /**
         * Returns true unless every required permission is granted. From Android S it checks fine
         * and coarse location plus Bluetooth scan and connect; below S it checks only the two
         * location permissions. Since checkSelfPermission yields only GRANTED or DENIED, "not
         * DENIED" means granted. A null context throws at the !!.
         */
        fun needsBluetoothPermissions(context: Context?): Boolean {
            var retVal = true
            val isPermissionGrantedFineLocation = ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            val isPermissionGrantedCoarseLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val isPermissionGrantedScan = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                )
                val isPermissionGrantedConnect = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
                if (isPermissionGrantedFineLocation != PackageManager.PERMISSION_DENIED && isPermissionGrantedCoarseLocation != PackageManager.PERMISSION_DENIED &&
                    isPermissionGrantedScan != PackageManager.PERMISSION_DENIED && isPermissionGrantedConnect != PackageManager.PERMISSION_DENIED) {
                    retVal = false
                }
            } else {
                if (isPermissionGrantedFineLocation != PackageManager.PERMISSION_DENIED && isPermissionGrantedCoarseLocation != PackageManager.PERMISSION_DENIED) {
                    retVal = false
                }
            }
            return retVal
        }



        /**
         * Returns true only when a request was actually launched. The user's answer arrives later
         * in the activity's onRequestPermissionsResult under request code 9. A false result means
         * everything was already granted and no dialog appears.
         */
        fun requestedBluetoothPermissions(activity: Activity?): Boolean {
            var retVal = false
            if( needsBluetoothPermissions(activity) ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions( activity!!, arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    ), 9)
                } else {
                    ActivityCompat.requestPermissions(
                        activity!!, arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ), 9
                    )
                }
                retVal = true
            }
            return retVal
        }


        /**
         * Returns true only when some activity resolves a bare ACTION_VIEW intent and the package
         * manager knows packageName. An unknown name hits NameNotFoundException and returns false.
         */
        fun isAppInstalled(context: Context, packageName: String?): Boolean {
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_VIEW)
            if (intent.resolveActivity(pm) != null) {
                return try {
                    pm.getPackageInfo(packageName!!, PackageManager.GET_ACTIVITIES)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            }
            return false
        }

        /**
         * Compares both week-of-year and year from default Calendar instances, so week boundaries
         * follow the default locale's first day of the week.
         */
        fun isDateInCurrentWeek(date: Date?): Boolean {
            val currentCalendar = Calendar.getInstance() //Current date
            val week = currentCalendar[Calendar.WEEK_OF_YEAR]
            val year = currentCalendar[Calendar.YEAR]

            val targetCalendar = Calendar.getInstance()
            targetCalendar.setTime(date) //Setting the target date in the target Calendar object

            val targetWeek = targetCalendar[Calendar.WEEK_OF_YEAR]
            val targetYear = targetCalendar[Calendar.YEAR]
            return week == targetWeek && year == targetYear //Checking the Week and Year values of current date and target date

        }

        /**
         * A null document returns null without creating a file. Otherwise the file goes into the
         * external cache directory, and the document is closed in finally, whether or not the
         * write succeeded.
         */
        fun writePdf(context: Context, fileName: String?, document: PrintedPdfDocument?): File? {
            if (document == null)
                return null

            var pdfFile: File? = null
            try {
                pdfFile = File(context.externalCacheDir, fileName)
                FileOutputStream(pdfFile).use { out -> document.writeTo(out) }
            } catch (e: IOException) {
                e.printStackTrace()
                // A partly written file is no report: the caller gets null.
                pdfFile = null
            } finally {
                document.close()
            }
            return pdfFile
        }


        /**
         * The MIME type comes from the first Uri whose resolver type is non-empty; if none has
         * one, the type stays empty. One Uri uses ACTION_SEND with a single stream; any other
         * count, including an empty list, uses ACTION_SEND_MULTIPLE with the whole list.
         */
        fun shareFiles(context: Context, fileUris: ArrayList<Uri>) {
            var contentType = ""
            for(uri in fileUris) {
                contentType = context.getContentResolver().getType(uri) ?: ""
                if( contentType.length > 0 )
                    break
            }
            val i = Intent(if(fileUris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)

            i.setType(contentType)
            i.putExtra(Intent.EXTRA_SUBJECT, "Sharing Report File...");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                i.putExtra(Intent.EXTRA_CONTENT_QUERY, "Sending report for vehicle")
            }
            if(fileUris.size == 1) {
                i.putExtra(Intent.EXTRA_STREAM, fileUris[0])
            } else {
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
            }

            context.startActivity(Intent.createChooser(i, "Share Files"));
        }

        /**
         * Converts each array with Utils.hexStringFromBytes(it, false), keeping the input order.
         */
        fun byteArrToStringArr(list: ArrayList<ByteArray>): ArrayList<String> {
            var retVal = arrayListOf<String>()
            list.forEach { retVal.add(Utils.hexStringFromBytes(it, false)) }
            return retVal
        }

        /**
         * Counts FF and 00 bytes and returns true only when neither count covers the whole
         * payload. [FF, 00] gives true, [FF, FF] gives false, and an empty payload gives false,
         * since both counts equal its size of 0.
         */
        fun payloadIsNotAllFFor00(payload: ByteArray): Boolean {
            var nFF = 0
            var n00 = 0
            payload.forEach {
                if (it.equals(0xFF.toByte())) { nFF ++ }
                if (it.equals(0x00.toByte())) { n00 ++ }
            }
            return (nFF != payload.size && n00 != payload.size)
        }

        /**
         * The text counterpart of payloadIsNotAllFFor00. The comparison is case-sensitive, so only
         * lowercase 'f' is counted: "ffff" and "0000" give false, "00ff" gives true, and an empty
         * string gives false.
         */
        fun stringIsNotAllFFor00(payload: String): Boolean {
            var nFF = 0
            var n00 = 0
            payload.forEach {
                if (it.equals('f')) { nFF ++ }
                if (it.equals('0')) { n00 ++ }
            }
            return (nFF != payload.length && n00 != payload.length)
        }


        /**
         * Logs at error level in 4000-character pieces by recursing on the rest. A 9000-character
         * string is logged as 4000, 4000 and 1000 characters, in that order.
         */
        fun largeLog(tag: String?, content: String) {
            if (content.length > 4000) {
                MLog.e(tag, content.substring(0, 4000))
                largeLog(tag, content.substring(4000))
            } else {
                MLog.e(tag, content)
            }
        }


        @Suppress("DEPRECATION")
        @RequiresPermission(Manifest.permission.VIBRATE)
        fun vibrate(activity: Activity, ms: Long) {
            // From Android S the vibrator comes from VibratorManager's default vibrator; older
            // versions use the direct vibrator service.
            val vibrator = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // From Android O a one-shot effect at default amplitude is used; older versions fall
            // back to the deprecated duration call.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(ms)
            }
        }


        // try to parse the model year from the vin; year codes repeat every 30 years, so the latest match not after next year wins
        fun parseYearFromVin(vin: String): Int? {
            // Any length other than 17 returns null before the table is built.
            if( vin.length != 17 ) {
                return null
            }
            var vinToYearMap = ArrayList<Pair<Char, Int>>()
            vinToYearMap.add(Pair('A', 1980))
            vinToYearMap.add(Pair('B', 1981))
            vinToYearMap.add(Pair('C', 1982))
            vinToYearMap.add(Pair('D', 1983))
            vinToYearMap.add(Pair('E', 1984))
            vinToYearMap.add(Pair('F', 1985))
            vinToYearMap.add(Pair('G', 1986))
            vinToYearMap.add(Pair('H', 1987))
            vinToYearMap.add(Pair('J', 1988))
            vinToYearMap.add(Pair('K', 1989))
            vinToYearMap.add(Pair('L', 1990))
            vinToYearMap.add(Pair('M', 1991))
            vinToYearMap.add(Pair('N', 1992))
            vinToYearMap.add(Pair('P', 1993))
            vinToYearMap.add(Pair('R', 1994))
            vinToYearMap.add(Pair('S', 1995))
            vinToYearMap.add(Pair('T', 1996))
            vinToYearMap.add(Pair('V', 1997))
            vinToYearMap.add(Pair('W', 1998))
            vinToYearMap.add(Pair('X', 1999))
            vinToYearMap.add(Pair('Y', 2000))
            // Adds the digits '1' to '9' for 2001 to 2009, taking the first character of n as
            // text.
            var n = 1
            for (i in 2001..2009) {
                vinToYearMap.add(Pair(n++.toString().elementAt(0), i))
            }
            // The next 25 years reuse the letter-then-digit sequence from index 0, so 2010 is 'A',
            // 2030 is 'Y' and 2034 is '4'. This is why most letters appear twice in the list.
            n = 0
            for(i in 2010..2034) {
                vinToYearMap.add(Pair("ABCDEFGHJKLMNPRSTVWXY123456789".elementAt(n++), i))
            }

            // The year code is at index 9, the tenth character.
            val yearCode = vin.elementAt(9)  // 10th character
            val currYear = Calendar.getInstance().get(Calendar.YEAR) + 1 // allow +1 just in case;
            // The list is in ascending year order, so findLast returns the newest year with that
            // code that does not pass next year. 'A' gives 2010 once next year is at least 2010,
            // and 1980 before that. A code not in the table, or one whose only years are all later
            // than next year, gives null.
            var retVal: Int? = vinToYearMap.findLast {
                it.first == yearCode && it.second <= currYear
            }?.second

            // Every call logs the VIN, its code and the result at error level.
            MLog.e("UtilsKt","parseYearFromVin: $vin $yearCode $retVal ")
            return retVal
        }
    }
}
