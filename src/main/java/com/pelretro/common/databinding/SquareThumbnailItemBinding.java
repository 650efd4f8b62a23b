/*
 * Wraps one inflated square_thumbnail_item layout, holding typed references to its image, its text
 * and its version text under a SquareRelativeLayout root. The inflate overloads build the view
 * tree and hand it to bind, which looks up each child by id once, so callers can reach the
 * children later without more lookups.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;
import com.pelretro.common.views.SquareRelativeLayout;

public final class SquareThumbnailItemBinding implements ViewBinding {
  @NonNull
  private final SquareRelativeLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView version;

  private SquareThumbnailItemBinding(@NonNull SquareRelativeLayout rootView,
      @NonNull ImageView image, @NonNull TextView textView, @NonNull TextView version) {
    this.rootView = rootView;
    this.image = image;
    this.textView = textView;
    this.version = version;
  }

  @Override
  @NonNull
  public SquareRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SquareThumbnailItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SquareThumbnailItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToParent false so that it can supply layout params, while
    // attaching is left to the explicit addView below. The parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.square_thumbnail_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SquareThumbnailItemBinding bind(@NonNull View rootView) {
    // id holds the first required view that could not be found
    int id;
    // Children are looked up in the order image, textView, version. The first one not found breaks
    // out of the block with id still holding its resource id, so the exception names exactly that
    // view.
    missingId: {
      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a SquareRelativeLayout.
      return new SquareThumbnailItemBinding((SquareRelativeLayout) rootView, image, textView,
          version);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
