/*
 * Ties the second firmware update layout to typed fields: inflate builds the view tree and bind
 * looks up the progress circle, the square loader container, the loader and the progress label
 * under the root. All four must be present; a missing one makes bind throw, so a returned object
 * always has every field set.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.grabner.circleprogress.CircleProgressView;

import com.pelretro.common.R;
import com.pelretro.common.views.ModiLoader;
import com.pelretro.common.views.SquareRelativeLayout;

public final class ActivityUpdateFirmwarev2Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CircleProgressView circularProgressView;

  @NonNull
  public final SquareRelativeLayout containerLoader;

  @NonNull
  public final ModiLoader loader;

  @NonNull
  public final TextView progressLabel;

  private ActivityUpdateFirmwarev2Binding(@NonNull RelativeLayout rootView,
      @NonNull CircleProgressView circularProgressView,
      @NonNull SquareRelativeLayout containerLoader, @NonNull ModiLoader loader,
      @NonNull TextView progressLabel) {
    this.rootView = rootView;
    this.circularProgressView = circularProgressView;
    this.containerLoader = containerLoader;
    this.loader = loader;
    this.progressLabel = progressLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateFirmwarev2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateFirmwarev2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the root afterwards keeps parent's layout params on the inflated
    // root while leaving the attach decision to the flag; attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.activity_update_firmwarev2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateFirmwarev2Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The ids are checked in field order and id always holds the one being checked, so breaking
    // out reports the first absent view; with only the loader missing, the message names the
    // loader id.
    missingId: {
      id = R.id.circularProgressView;
      CircleProgressView circularProgressView = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressView == null) {
        break missingId;
      }

      id = R.id.container_loader;
      SquareRelativeLayout containerLoader = ViewBindings.findChildViewById(rootView, id);
      if (containerLoader == null) {
        break missingId;
      }

      id = R.id.loader;
      ModiLoader loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
        break missingId;
      }

      id = R.id.progressLabel;
      TextView progressLabel = ViewBindings.findChildViewById(rootView, id);
      if (progressLabel == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout throws ClassCastException if bind is given a root of
      // another type.
      return new ActivityUpdateFirmwarev2Binding((RelativeLayout) rootView, circularProgressView,
          containerLoader, loader, progressLabel);
    }
    // getResourceName turns the numeric id into its readable resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
