/*
 * Shows a feedback layout in a dialog with a transparent window. Its two buttons forward clicks to
 * the onLeftOptPressed and onRightPressed listeners, and those are wired to the buttons only when
 * set after onCreate.
 */
package com.pelretro.common.kt.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import com.pelretro.common.databinding.DialogFeedbackBinding

class FeedbackDialog(context: Context) : Dialog(context) {

    private var _binding: DialogFeedbackBinding? = null
    /**
     * Public so callers can reach the views, but it throws if read before the dialog is shown.
     */
    val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = DialogFeedbackBinding.inflate(LayoutInflater.from(context), null, false)
        this.window?.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        setContentView(binding.root)
    }

    /**
     * Each click reads the current property value, so a later assignment replaces the handler.
     */
    var onLeftOptPressed:View.OnClickListener? = null
        set(value) {
            if(_binding == null){return}
            binding.leftOptBtn.setOnClickListener {
                onLeftOptPressed?.onClick(it)
            }
            field = value
        }

    /**
     * Like the left button, it is wired only once the binding exists.
     */
    var onRightPressed:View.OnClickListener? = null
        set(value) {
            if(_binding == null){return}
            binding.rightBtn.setOnClickListener {
                onRightPressed?.onClick(it)
            }
            field = value
        }
}
