/*
 * Gives typed access to the five views of the dialog_combo layout. It adds a Spinner to the same
 * ButtonArray, TextView and ImageView ids bound for dialog_button_array. Callers either inflate
 * through one of the overloads or call bind on an existing tree. bind resolves every child once,
 * and the binding then holds those references in final fields.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;
import com.pelretro.common.views.ButtonArray;

public final class DialogComboBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ButtonArray buttonArray;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final ImageView dialogExitButton;

  /**
   * Looked up last in bind, so it is only searched after the other three children were found.
   */
  @NonNull
  public final Spinner spinner;

  private DialogComboBinding(@NonNull RelativeLayout rootView, @NonNull ButtonArray buttonArray,
      @NonNull TextView contentTv, @NonNull ImageView dialogExitButton,
      @NonNull Spinner spinner) {
    this.rootView = rootView;
    this.buttonArray = buttonArray;
    this.contentTv = contentTv;
    this.dialogExitButton = dialogExitButton;
    this.spinner = spinner;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogComboBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogComboBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the inflater build layout params from it. A null
    // parent with attachToParent true fails at addView with NullPointerException.
    View root = inflater.inflate(R.layout.dialog_combo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogComboBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any failed lookup breaks out of this labeled block to the code below. There, id still holds
    // the id just tried, and it is turned into its resource name for the exception message. Only
    // the first missing view in the order button_array, content_tv, dialog_exit_button, spinner is
    // reported.
    missingId: {
      id = R.id.button_array;
      ButtonArray buttonArray = ViewBindings.findChildViewById(rootView, id);
      if (buttonArray == null) {
        break missingId;
      }

      id = R.id.content_tv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.dialog_exit_button;
      ImageView dialogExitButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogExitButton == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. The cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new DialogComboBinding((RelativeLayout) rootView, buttonArray, contentTv,
          dialogExitButton, spinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
