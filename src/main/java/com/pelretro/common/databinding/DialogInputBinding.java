/*
 * Gives typed access to the seven child views of the dialog_input layout under a RelativeLayout
 * root: a ButtonArray, an EditText, an ImageView and four TextViews. It shares the button_array,
 * content_tv and dialog_exit_button ids with the other dialog layouts, and its bind looks those up
 * the same way. Inflation follows one path: inflate, then bind, which finds each child once and
 * throws if any is missing.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;
import com.pelretro.common.views.ButtonArray;

public final class DialogInputBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ButtonArray buttonArray;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final ImageView dialogExitButton;

  /**
   * The only EditText in this binding; the four other text fields are plain TextViews.
   */
  @NonNull
  public final EditText editText;

  @NonNull
  public final TextView endingTv;

  @NonNull
  public final TextView incorrectLabel;

  @NonNull
  public final TextView inputTitle;

  private DialogInputBinding(@NonNull RelativeLayout rootView, @NonNull ButtonArray buttonArray,
      @NonNull TextView contentTv, @NonNull ImageView dialogExitButton,
      @NonNull EditText editText, @NonNull TextView endingTv, @NonNull TextView incorrectLabel,
      @NonNull TextView inputTitle) {
    this.rootView = rootView;
    this.buttonArray = buttonArray;
    this.contentTv = contentTv;
    this.dialogExitButton = dialogExitButton;
    this.editText = editText;
    this.endingTv = endingTv;
    this.incorrectLabel = incorrectLabel;
    this.inputTitle = inputTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null only when attachToParent is false; otherwise addView below throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.dialog_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Seven lookups run in a fixed order inside a labeled block, and id is reassigned before each
    // one. If endingTv is absent, the break leaves id at endingTv, and the error names it even
    // when incorrectLabel and inputTitle are also absent.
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

      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.endingTv;
      TextView endingTv = ViewBindings.findChildViewById(rootView, id);
      if (endingTv == null) {
        break missingId;
      }

      id = R.id.incorrectLabel;
      TextView incorrectLabel = ViewBindings.findChildViewById(rootView, id);
      if (incorrectLabel == null) {
        break missingId;
      }

      id = R.id.inputTitle;
      TextView inputTitle = ViewBindings.findChildViewById(rootView, id);
      if (inputTitle == null) {
        break missingId;
      }

      // Only reached after every lookup succeeded. The cast throws ClassCastException if rootView
      // is not a RelativeLayout.
      return new DialogInputBinding((RelativeLayout) rootView, buttonArray, contentTv,
          dialogExitButton, editText, endingTv, incorrectLabel, inputTitle);
    }
    // getResourceName turns the int id into its package:type/entry form for the message. It throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
