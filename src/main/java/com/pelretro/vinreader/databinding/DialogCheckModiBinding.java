/*
 * Binds the dialog_check_modi layout, a RelativeLayout root with six required children, to final
 * typed fields. inflate creates the view tree and passes its root to bind, which finds the six
 * children in a fixed order and builds the instance only when all of them exist. Otherwise bind
 * throws an exception naming the first missing ID, so code that holds an instance can use every
 * field without null checks.
 */
package com.pelretro.vinreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.vinreader.R;

public final class DialogCheckModiBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView closeBtn;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final RelativeLayout dialogBgnd;

  @NonNull
  public final ImageView dialogExitButton;

  @NonNull
  public final Button goToStoreBtn;

  @NonNull
  public final ImageView image;

  /**
   * Only bind calls this, and only after each of its lookups has returned non-null.
   */
  private DialogCheckModiBinding(@NonNull RelativeLayout rootView, @NonNull TextView closeBtn,
      @NonNull TextView contentTv, @NonNull RelativeLayout dialogBgnd,
      @NonNull ImageView dialogExitButton, @NonNull Button goToStoreBtn, @NonNull ImageView image) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.contentTv = contentTv;
    this.dialogBgnd = dialogBgnd;
    this.dialogExitButton = dialogExitButton;
    this.goToStoreBtn = goToStoreBtn;
    this.image = image;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCheckModiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCheckModiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only for layout parameters; adding to it happens below when
    // attachToParent is true, and that case requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_check_modi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCheckModiBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out and report its ID.
    int id;
    // id is reassigned before each lookup, so after a break it identifies the view that was not
    // found; a missing closeBtn is reported before any later view is checked.
    missingId: {
      id = R.id.closeBtn;
      TextView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.contentTv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.dialogBgnd;
      // dialogBgnd is a nested RelativeLayout distinct from the root, because findChildViewById
      // searches only the descendants of rootView and skips rootView itself.
      RelativeLayout dialogBgnd = ViewBindings.findChildViewById(rootView, id);
      if (dialogBgnd == null) {
        break missingId;
      }

      id = R.id.dialog_exit_button;
      ImageView dialogExitButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogExitButton == null) {
        break missingId;
      }

      id = R.id.goToStoreBtn;
      Button goToStoreBtn = ViewBindings.findChildViewById(rootView, id);
      if (goToStoreBtn == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      return new DialogCheckModiBinding((RelativeLayout) rootView, closeBtn, contentTv, dialogBgnd,
          dialogExitButton, goToStoreBtn, image);
    }
    // Getting here means the labelled block was left by a break; the failing ID is converted to
    // its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
