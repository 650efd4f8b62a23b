/*
 * Gives typed access to the item_checkbox_circle layout: a RelativeLayout root with a CheckBox and
 * a TextView. bind finds those two by id and exposes the root a second time through the root
 * field.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;

public final class ItemCheckboxCircleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox button;

  @NonNull
  public final TextView nameTv;

  /**
   * Same object as rootView, so root and getRoot() return one view. It is never looked up by id.
   */
  @NonNull
  public final RelativeLayout root;

  private ItemCheckboxCircleBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox button,
      @NonNull TextView nameTv, @NonNull RelativeLayout root) {
    this.rootView = rootView;
    this.button = button;
    this.nameTv = nameTv;
    this.root = root;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCheckboxCircleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCheckboxCircleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Builds layout params from parent without attaching. attachToParent true with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.item_checkbox_circle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCheckboxCircleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only button and nameTv can break out of this block, checked in that order. If both are
    // missing, the message names button.
    missingId: {
      id = R.id.button;
      CheckBox button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      // Taken from rootView instead of a lookup, so it needs no null check. A root of another type
      // throws ClassCastException here, before the constructor runs.
      RelativeLayout root = (RelativeLayout) rootView;

      return new ItemCheckboxCircleBinding((RelativeLayout) rootView, button, nameTv, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
