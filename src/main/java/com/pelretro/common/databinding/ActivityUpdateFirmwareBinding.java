/*
 * Ties the firmware update screen layout to typed fields: inflate builds the view tree, then bind
 * finds the circular progress view and the progress label under the root and wraps all three in
 * one object. If either child is absent, bind throws instead of returning a partly filled object.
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

public final class ActivityUpdateFirmwareBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CircleProgressView circularProgressView;

  @NonNull
  public final TextView progressLabel;

  private ActivityUpdateFirmwareBinding(@NonNull RelativeLayout rootView,
      @NonNull CircleProgressView circularProgressView, @NonNull TextView progressLabel) {
    this.rootView = rootView;
    this.circularProgressView = circularProgressView;
    this.progressLabel = progressLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateFirmwareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateFirmwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the root still gets layout params from parent while the flag
    // decides attachment; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_update_firmware, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateFirmwareBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id first, so when one fails the break leaves the id of the first
    // missing view for the error message.
    missingId: {
      id = R.id.circularProgressView;
      CircleProgressView circularProgressView = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressView == null) {
        break missingId;
      }

      id = R.id.progressLabel;
      TextView progressLabel = ViewBindings.findChildViewById(rootView, id);
      if (progressLabel == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so a root of another type throws ClassCastException
      // here.
      return new ActivityUpdateFirmwareBinding((RelativeLayout) rootView, circularProgressView,
          progressLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
