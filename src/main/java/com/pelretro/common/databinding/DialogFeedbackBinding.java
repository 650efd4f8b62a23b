/*
 * Gives typed access to the dialog_feedback layout: a RelativeLayout root with two EditText
 * fields, two Buttons and an ImageView. Unlike the other dialog bindings here, it has no
 * ButtonArray. Both inflate overloads end in bind, which resolves each child by id and stops at
 * the first one that is absent.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;

public final class DialogFeedbackBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText contentEt;

  @NonNull
  public final ImageView dialogExitButton;

  @NonNull
  public final Button leftOptBtn;

  @NonNull
  public final Button rightBtn;

  /**
   * Looked up last, so a layout missing both titleEt and contentEt reports contentEt, which is
   * searched first.
   */
  @NonNull
  public final EditText titleEt;

  private DialogFeedbackBinding(@NonNull RelativeLayout rootView, @NonNull EditText contentEt,
      @NonNull ImageView dialogExitButton, @NonNull Button leftOptBtn, @NonNull Button rightBtn,
      @NonNull EditText titleEt) {
    this.rootView = rootView;
    this.contentEt = contentEt;
    this.dialogExitButton = dialogExitButton;
    this.leftOptBtn = leftOptBtn;
    this.rightBtn = rightBtn;
    this.titleEt = titleEt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true, so the view is added exactly
    // once, by the addView call below. That call needs parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFeedbackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order contentEt, dialog_exit_button, leftOptBtn, rightBtn, titleEt. id
    // always holds the one being tried, so a break reports it through getResourceName in the
    // NullPointerException below.
    missingId: {
      id = R.id.contentEt;
      EditText contentEt = ViewBindings.findChildViewById(rootView, id);
      if (contentEt == null) {
        break missingId;
      }

      id = R.id.dialog_exit_button;
      ImageView dialogExitButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogExitButton == null) {
        break missingId;
      }

      id = R.id.leftOptBtn;
      Button leftOptBtn = ViewBindings.findChildViewById(rootView, id);
      if (leftOptBtn == null) {
        break missingId;
      }

      id = R.id.rightBtn;
      Button rightBtn = ViewBindings.findChildViewById(rootView, id);
      if (rightBtn == null) {
        break missingId;
      }

      id = R.id.titleEt;
      EditText titleEt = ViewBindings.findChildViewById(rootView, id);
      if (titleEt == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded, so every public field is non-null. The cast
      // requires the root to be a RelativeLayout.
      return new DialogFeedbackBinding((RelativeLayout) rootView, contentEt, dialogExitButton,
          leftOptBtn, rightBtn, titleEt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
