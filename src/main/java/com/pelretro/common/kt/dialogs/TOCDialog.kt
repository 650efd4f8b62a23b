/*
 * Runs a full-screen, step-by-step checklist with three checkbox parts and a final button.
 * onCreate inflates the layout, wires the checkboxes through init and starts at showPart1. After
 * that, ticking a box moves to the next showPartN, and unticking it falls back to that box's own
 * part. Every showPartN sets the whole state of all parts, so the screen depends only on the last
 * one called. Only showPart4 enables the final button, whose click runs onSuccess and then closes
 * the dialog.
 */
package com.pelretro.common.kt.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import com.pelretro.common.R
import com.pelretro.common.databinding.DialogTocBinding

/**
 * The fullscreen theme without a title bar makes the dialog fill the screen, and onCreate then
 * clears the window background to transparent.
 */
class TOCDialog(context: Context) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    private var _binding: DialogTocBinding? = null
    private val binding: DialogTocBinding
        get() = _binding!!

    var onSuccess: View.OnClickListener? = null
        set(value) {
            field = value
            // Before onCreate the value is only kept; onCreate installs the listener.
            if (_binding == null) return
            // The button is enabled only by showPart4, so a user click reaches this listener once
            // all three boxes are ticked, and dismiss follows the callback.
            binding.part4Btn.setOnClickListener {
                onSuccess?.onClick(it)
                dismiss()
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = DialogTocBinding.inflate(LayoutInflater.from(context), null, false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(binding.root)

        init()
        showPart1()
        // Reassigns the stored listener to itself, so the setter, which returned early before the
        // binding existed, now installs it on part4Btn.
        onSuccess?.let { onSuccess = it }
    }

    private fun init(){
        // Each checkbox works as a two-way switch: ticking box N shows part N+1, and unticking it
        // shows part N again. For example, tick 1 (showPart2), then tick 2 (showPart3), then
        // untick 1, whose row stays visible; showPart1 then clears boxes 2 and 3.
        binding.part1Checkbox.setOnClickListener {
            if (_binding == null) return@setOnClickListener
            when (binding.part1Checkbox.isChecked){
                true -> showPart2()
                else -> showPart1()
            }
        }
        binding.part2Checkbox.setOnClickListener {
            if (_binding == null) return@setOnClickListener
            when (binding.part2Checkbox.isChecked){
                true -> showPart3()
                else -> showPart2()
            }
        }
        binding.part3Checkbox.setOnClickListener {
            if (_binding == null) return@setOnClickListener
            when (binding.part3Checkbox.isChecked){
                true -> showPart4()
                else -> showPart3()
            }
        }
    }

    /**
     * This is the starting state: part 1's text and checkbox are shown, the titles of parts 2 and
     * 3 are gray with their checkboxes hidden, and the final button is half transparent and
     * disabled.
     */
    private fun showPart1(){
        // Setting isChecked in code does not fire the click listeners, so these assignments cannot
        // recurse into another showPart call.
        binding.part1Checkbox.isChecked = false
        binding.part1TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part1TitleTv.visibility = View.VISIBLE
        binding.part1Container.visibility = View.VISIBLE
        binding.part1Tv.visibility = View.VISIBLE
        binding.part1CheckboxContainer.visibility = View.VISIBLE

        binding.part2Checkbox.isChecked = false
        binding.part2TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorGray1))
        binding.part2TitleTv.visibility = View.VISIBLE
        binding.part2Container.visibility = View.VISIBLE
        binding.part2Tv.visibility = View.GONE
        binding.part2CheckboxContainer.visibility = View.GONE

        binding.part3Checkbox.isChecked = false
        binding.part3TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorGray1))
        binding.part3TitleTv.visibility = View.VISIBLE
        binding.part3CheckboxContainer.visibility = View.GONE

        binding.part4Btn.alpha = 0.5f
        binding.part4Btn.isEnabled = false
        binding.part4Btn.visibility = View.VISIBLE
    }

    /**
     * Part 1 collapses to its ticked checkbox row, part 2 expands in the primary color, and part 3
     * stays gray and closed.
     */
    private fun showPart2(){
        binding.part1Checkbox.isChecked = true
        binding.part1TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part1TitleTv.visibility = View.GONE
        binding.part1Container.visibility = View.GONE
        binding.part1Tv.visibility = View.GONE
        binding.part1CheckboxContainer.visibility = View.VISIBLE

        binding.part2Checkbox.isChecked = false
        binding.part2TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part2TitleTv.visibility = View.VISIBLE
        binding.part2Container.visibility = View.VISIBLE
        binding.part2Tv.visibility = View.VISIBLE
        binding.part2CheckboxContainer.visibility = View.VISIBLE

        binding.part3Checkbox.isChecked = false
        binding.part3TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorGray1))
        binding.part3TitleTv.visibility = View.VISIBLE
        binding.part3CheckboxContainer.visibility = View.GONE

        binding.part4Btn.alpha = 0.5f
        binding.part4Btn.isEnabled = false
        binding.part4Btn.visibility = View.VISIBLE
    }

    /**
     * Parts 1 and 2 collapse to ticked rows, and part 3 shows its title in the primary color with
     * its checkbox still unticked.
     */
    private fun showPart3(){
        binding.part1Checkbox.isChecked = true
        binding.part1TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part1TitleTv.visibility = View.GONE
        binding.part1Container.visibility = View.GONE
        binding.part1Tv.visibility = View.GONE
        binding.part1CheckboxContainer.visibility = View.VISIBLE

        binding.part2Checkbox.isChecked = true
        binding.part2TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part2TitleTv.visibility = View.GONE
        binding.part2Container.visibility = View.GONE
        binding.part2Tv.visibility = View.GONE
        binding.part2CheckboxContainer.visibility = View.VISIBLE

        binding.part3Checkbox.isChecked = false
        binding.part3TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part3TitleTv.visibility = View.VISIBLE
        binding.part3CheckboxContainer.visibility = View.VISIBLE

        binding.part4Btn.alpha = 0.5f
        binding.part4Btn.isEnabled = false
        binding.part4Btn.visibility = View.VISIBLE
    }

    /**
     * All three parts collapse to ticked rows, and the final button becomes fully opaque and
     * enabled; no other state enables it.
     */
    private fun showPart4(){
        binding.part1Checkbox.isChecked = true
        binding.part1TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part1TitleTv.visibility = View.GONE
        binding.part1Tv.visibility = View.GONE
        binding.part1Container.visibility = View.GONE
        binding.part1CheckboxContainer.visibility = View.VISIBLE

        binding.part2Checkbox.isChecked = true
        binding.part2TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part2TitleTv.visibility = View.GONE
        binding.part2Tv.visibility = View.GONE
        binding.part2Container.visibility = View.GONE
        binding.part2CheckboxContainer.visibility = View.VISIBLE

        binding.part3Checkbox.isChecked = true
        binding.part3TitleTv.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary))
        binding.part3TitleTv.visibility = View.GONE
        binding.part3CheckboxContainer.visibility = View.VISIBLE

        binding.part4Btn.alpha = 1f
        binding.part4Btn.isEnabled = true
        binding.part4Btn.visibility = View.VISIBLE
    }


}
