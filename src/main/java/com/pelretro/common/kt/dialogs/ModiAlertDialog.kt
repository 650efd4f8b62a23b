/*
 * Shows an alert dialog on a transparent window, whose title, scrollable content and button labels
 * are filled by showWith after show() has inflated the layout in onCreate. The listener and
 * content properties act on the view binding, so they reach the views only once onCreate has run.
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

class ModiAlertDialog(context: Context) : Dialog(context) {
    private var _binding: DialogAlertBinding? = null
    /**
     * Throws if read before onCreate, which is why the public members check _binding first.
     */
    private val binding: DialogAlertBinding
        get() = _binding!!

    var onLeftOptPressed: View.OnClickListener? = null
        set(value) {
            if (_binding == null) return
            // The installed lambda reads the property at click time, so it calls whichever
            // listener is current.
            binding.leftOptBtn.setOnClickListener {
                onLeftOptPressed?.onClick(it)
            }
            field = value
        }
    var onRightPressed: View.OnClickListener? = null
        set(value) {
            if (_binding == null) return
            binding.rightBtn.setOnClickListener {
                onRightPressed?.onClick(it)
            }
            field = value
        }
    var content: String
    get() {
        if (_binding == null) return ""
        return binding.contentTv.text.toString()
    }
    set(value) {
        if (_binding == null) return
        binding.contentTv.setText(value)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = DialogAlertBinding.inflate(LayoutInflater.from(context), null, false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(binding.root)
    }

    fun showWith(title: String? = null, content: String? = null, leftOptBtnName: String? = null, rightBtnName: String? = null){
        // show() comes first because it runs onCreate, which creates the binding that the
        // following lines need.
        show()
        if (_binding == null) return
        binding.titleTv.setText(title)
        binding.contentTv.setText(content)
        binding.contentTv.setMovementMethod(ScrollingMovementMethod())
        if (leftOptBtnName != null){
            binding.leftOptBtn.setText(leftOptBtnName)
            binding.leftOptBtn.visibility = View.VISIBLE
        } else {
            // A null label hides the left button, while a null right label leaves the right
            // button's text and visibility unchanged.
            binding.leftOptBtn.visibility = View.GONE
        }
        if (rightBtnName != null){
            binding.rightBtn.setText(rightBtnName)
        }
    }


}
