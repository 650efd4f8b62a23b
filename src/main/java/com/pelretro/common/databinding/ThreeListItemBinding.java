/*
 * Binds a three_list_item row: a RelativeLayout root holding a name line, a second and a third
 * line of text, a badge made of a CircleView and a text, and a LinearLayout highlight. inflate
 * builds the view tree and passes it to bind, which resolves all six children by id and fails fast
 * if any is absent. Because the constructor is private and only bind calls it, the public fields
 * of any instance are non-null.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;
import com.pelretro.common.util.CircleView;

public final class ThreeListItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CircleView badgeCircle;

  @NonNull
  public final TextView badgeText;

  @NonNull
  public final LinearLayout highlight;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  private ThreeListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CircleView badgeCircle, @NonNull TextView badgeText,
      @NonNull LinearLayout highlight, @NonNull TextView nameTv,
      @NonNull TextView secondText, @NonNull TextView thirdText) {
    this.rootView = rootView;
    this.badgeCircle = badgeCircle;
    this.badgeText = badgeText;
    this.highlight = highlight;
    this.nameTv = nameTv;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThreeListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThreeListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that it can supply layout params; attaching happens through
    // addView below. The parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.three_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThreeListItemBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found
    int id;
    // Lookup order only matters for the error message. For example, if badgeCircle is present but
    // badgeText is missing, id is R.id.badgeText when the break happens, and getResourceName turns
    // it into the full resource name used in the exception.
    missingId: {
      id = R.id.badgeCircle;
      CircleView badgeCircle = ViewBindings.findChildViewById(rootView, id);
      if (badgeCircle == null) {
        break missingId;
      }

      id = R.id.badgeText;
      TextView badgeText = ViewBindings.findChildViewById(rootView, id);
      if (badgeText == null) {
        break missingId;
      }

      id = R.id.highlight;
      LinearLayout highlight = ViewBindings.findChildViewById(rootView, id);
      if (highlight == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      // The layout ids second_text and third_text map to the camel-case fields secondText and
      // thirdText.
      id = R.id.second_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = R.id.third_text;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout.
      return new ThreeListItemBinding((RelativeLayout) rootView, badgeCircle, badgeText, highlight,
          nameTv, secondText, thirdText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
