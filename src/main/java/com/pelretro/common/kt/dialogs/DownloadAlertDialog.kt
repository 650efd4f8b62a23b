/*
 * Shows an alert dialog with a title, scrollable text, up to two buttons and three checkboxes for
 * PDF, HTML and CSV output. Checkbox state is stored as a bitmask in preferences: it is read in
 * onCreate and written each time selectedTypes runs. When the checkbox container is visible, the
 * two button listeners run only if at least one type is checked. The binding is created in
 * onCreate, so listeners and content set before show() are ignored.
 */
package com.pelretro.common.kt.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import com.pelretro.common.databinding.DialogAlertBinding
import com.pelretro.common.util.Constants
import com.pelretro.common.util.MLog
import com.pelretro.common.util.UtilsKt

class DownloadAlertDialog(context: Context) : Dialog(context) {

    private var _binding: DialogAlertBinding? = null
    private val binding get() = _binding!!

    /**
     * Returns the checked types in PDF, HTML, CSV order and also saves them as a bitmask. For
     * example, PDF and CSV checked gives 1 + 4 = 5. Before onCreate it returns an empty list and
     * saves nothing.
     */
    fun selectedTypes():List<DownloadTypes> {
        val selected = mutableListOf<DownloadTypes>()
        if(_binding == null){return selected}

        var lastSelected = 0
        if(binding.checkbox1.isChecked){
            selected.add(DownloadTypes.PDF)
            lastSelected+=1
        }
        if(binding.checkbox2.isChecked){
            selected.add(DownloadTypes.HTML)
            lastSelected+=2
        }
        if(binding.checkbox3.isChecked){
            selected.add(DownloadTypes.CSV)
            lastSelected+=4
        }
        // The mask is written on every call, including when nothing is checked (0).
        UtilsKt.savePrefsInt(context, Constants.PREFS_SELECTED_DOWNLOAD_TYPES,lastSelected)
        return selected
    }

    /**
     * Each constant's bit matches its checkbox: PDF is 1, HTML is 2, CSV is 4.
     */
    enum class DownloadTypes{
        PDF,HTML,CSV
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = LayoutInflater.from(context)
        _binding = DialogAlertBinding.inflate(inflater, null, false)
        this.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        );

        setContentView(binding.root)

        // The container is always made visible here, so both buttons always check the selection.
        binding.checkboxContainer.visibility = View.VISIBLE

        // Tapping a label toggles the checkbox next to it, so the text acts as part of the
        // control.
        binding.checkboxTv1.setOnClickListener {
            if(_binding == null){return@setOnClickListener}
            binding.checkbox1.isChecked = !binding.checkbox1.isChecked
        }
        binding.checkboxTv2.setOnClickListener {
            if(_binding == null){return@setOnClickListener}
            binding.checkbox2.isChecked = !binding.checkbox2.isChecked
        }
        binding.checkboxTv3.setOnClickListener {
            if(_binding == null){return@setOnClickListener}
            binding.checkbox3.isChecked = !binding.checkbox3.isChecked
        }

        // default check first one
        val last = UtilsKt.getPrefsInt(context,Constants.PREFS_SELECTED_DOWNLOAD_TYPES,1)
        // The saved mask is decoded bit by bit. The default of 1 checks only PDF, and a saved 6
        // checks HTML and CSV.
        binding.checkbox1.isChecked = (last and 1) != 0
        binding.checkbox2.isChecked = (last and 2) != 0
        binding.checkbox3.isChecked = (last and 4) != 0
    }


    /**
     * The setter binds a wrapper to the button that reads the current property value on each
     * click.
     */
    var onLeftOptPressed:View.OnClickListener? = null
        set(value) {
            if(_binding == null){return}
            binding.leftOptBtn.setOnClickListener {
                // selectedTypes saves the checked types as a side effect, so each press with a
                // visible container records the choice. With nothing checked, the press is only
                // logged.
                if(_binding != null && binding.checkboxContainer.visibility == View.VISIBLE){
                    if(selectedTypes().isNotEmpty()) {
                        onLeftOptPressed?.onClick(it)
                    }else{
                        MLog.e("TAG","nothing selected")
                    }
                }else{
                    onLeftOptPressed?.onClick(it)
                }
            }
            field = value
        }

    var onRightPressed:View.OnClickListener? = null
        set(value) {
            if(_binding == null){return}
            binding.rightBtn.setOnClickListener {
                if(_binding != null && binding.checkboxContainer.visibility == View.VISIBLE){
                    if(selectedTypes().isNotEmpty()) {
                        onRightPressed?.onClick(it)
                    }else{
                        MLog.e("TAG","nothing selected")
                    }
                }else{
                    onRightPressed?.onClick(it)
                }
            }
            field = value
        }

    fun showWith(
        title: String? = null,
        content: String? = null,
        leftOptBtnName: String? = null,
        rightBtnName: String? = null,
        ) {
        // show() runs first so that onCreate has built the binding before the views are filled in.
        this.show()
        if(_binding == null){return}
        binding.titleTv.text = title
        binding.contentTv.text = content
        binding.contentTv.movementMethod = ScrollingMovementMethod()
        // A null left label hides that button. A null right label keeps the button's current text
        // and leaves it visible.
        if (leftOptBtnName != null) {
            binding.leftOptBtn.text = leftOptBtnName
            binding.leftOptBtn.visibility = View.VISIBLE
        } else {
            binding.leftOptBtn.visibility = View.GONE
        }
        rightBtnName?.let { binding.rightBtn.text = it }
    }

    /**
     * Returns an empty string and ignores writes until the dialog has been created.
     */
    var content:String
        get() {
            if(_binding == null){return ""}
            return binding.contentTv.text.toString()
        }
        set(value) {
            if(_binding == null){return}
            binding.contentTv.text = value
        }
}
