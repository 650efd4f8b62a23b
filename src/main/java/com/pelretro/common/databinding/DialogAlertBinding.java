/*
 * Ties the alert dialog layout to typed fields: inflate builds the view tree, then bind looks up
 * twelve children of the root, namely a title, content text, three checkboxes with their labels
 * and container, an exit icon and two buttons, and wraps them with the root. Every lookup must
 * succeed; the first missing one stops bind with an exception, so callers never see a null field.
 * The no-parent inflate overload delegates with a null parent and no attachment.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;

public final class DialogAlertBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The three checkboxes pair with checkboxTv1 to checkboxTv3 by number only, so the caller must
   * keep each box together with its label.
   */
  @NonNull
  public final AppCompatCheckBox checkbox1;

  @NonNull
  public final AppCompatCheckBox checkbox2;

  @NonNull
  public final AppCompatCheckBox checkbox3;

  /**
   * The container is a separate field, letting callers act on the checkbox group as one view
   * without touching each box.
   */
  @NonNull
  public final RelativeLayout checkboxContainer;

  @NonNull
  public final TextView checkboxTv1;

  @NonNull
  public final TextView checkboxTv2;

  @NonNull
  public final TextView checkboxTv3;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final ImageView dialogExitButton;

  @NonNull
  public final Button leftOptBtn;

  @NonNull
  public final Button rightBtn;

  @NonNull
  public final TextView titleTv;

  /**
   * Private so instances only come from bind, which has already found every argument.
   */
  private DialogAlertBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatCheckBox checkbox1, @NonNull AppCompatCheckBox checkbox2,
      @NonNull AppCompatCheckBox checkbox3, @NonNull RelativeLayout checkboxContainer,
      @NonNull TextView checkboxTv1, @NonNull TextView checkboxTv2, @NonNull TextView checkboxTv3,
      @NonNull TextView contentTv, @NonNull ImageView dialogExitButton, @NonNull Button leftOptBtn,
      @NonNull Button rightBtn, @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.checkbox1 = checkbox1;
    this.checkbox2 = checkbox2;
    this.checkbox3 = checkbox3;
    this.checkboxContainer = checkboxContainer;
    this.checkboxTv1 = checkboxTv1;
    this.checkboxTv2 = checkboxTv2;
    this.checkboxTv3 = checkboxTv3;
    this.contentTv = contentTv;
    this.dialogExitButton = dialogExitButton;
    this.leftOptBtn = leftOptBtn;
    this.rightBtn = rightBtn;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and then adds the root itself when asked; passing parent still lets the
    // root get layout params from it, while attachToParent true with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.dialog_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAlertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in field order and id is updated before each one, so the break leaves the id of
    // the first missing view; if checkbox2 and titleTv are both absent, only checkbox2 is
    // reported.
    missingId: {
      id = R.id.checkbox1;
      // ViewBindings.findChildViewById searches the root's children, so a view matched only by the
      // root itself does not count.
      AppCompatCheckBox checkbox1 = ViewBindings.findChildViewById(rootView, id);
      if (checkbox1 == null) {
        break missingId;
      }

      id = R.id.checkbox2;
      AppCompatCheckBox checkbox2 = ViewBindings.findChildViewById(rootView, id);
      if (checkbox2 == null) {
        break missingId;
      }

      id = R.id.checkbox3;
      AppCompatCheckBox checkbox3 = ViewBindings.findChildViewById(rootView, id);
      if (checkbox3 == null) {
        break missingId;
      }

      id = R.id.checkbox_container;
      RelativeLayout checkboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (checkboxContainer == null) {
        break missingId;
      }

      id = R.id.checkboxTv1;
      TextView checkboxTv1 = ViewBindings.findChildViewById(rootView, id);
      if (checkboxTv1 == null) {
        break missingId;
      }

      id = R.id.checkboxTv2;
      TextView checkboxTv2 = ViewBindings.findChildViewById(rootView, id);
      if (checkboxTv2 == null) {
        break missingId;
      }

      id = R.id.checkboxTv3;
      TextView checkboxTv3 = ViewBindings.findChildViewById(rootView, id);
      if (checkboxTv3 == null) {
        break missingId;
      }

      id = R.id.contentTv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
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

      id = R.id.titleTv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, which throws ClassCastException if bind gets a root of
      // another type.
      return new DialogAlertBinding((RelativeLayout) rootView, checkbox1, checkbox2, checkbox3,
          checkboxContainer, checkboxTv1, checkboxTv2, checkboxTv3, contentTv, dialogExitButton,
          leftOptBtn, rightBtn, titleTv);
    }
    // The numeric id becomes its resource name so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
