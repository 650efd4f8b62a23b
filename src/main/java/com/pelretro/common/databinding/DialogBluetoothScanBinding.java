/*
 * Ties the Bluetooth scan dialog layout to typed fields: inflate builds the view tree, and bind
 * finds twelve children of the root, including the device list, its pull-to-refresh wrapper, a
 * loader with two text lines under it, a bt-disabled panel with its text, an empty-list message
 * and an exit icon, then wraps them with the root. Lookups follow the field order, and the first
 * absent child ends bind with an exception, so a returned object has no null field.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;
import com.pelretro.common.views.ModiLoader;

public final class DialogBluetoothScanBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot typed as RelativeLayout, so callers get the root without
   * a cast.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView belowBelowLoaderTv;

  @NonNull
  public final TextView belowLoaderTv;

  @NonNull
  public final TextView btDisabledTv;

  @NonNull
  public final LinearLayout btDisabledView;

  @NonNull
  public final RelativeLayout dialogBgnd;

  @NonNull
  public final ImageView dialogExitButton;

  @NonNull
  public final ModiLoader loadingIndicator;

  @NonNull
  public final TextView noDevicesTv;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView statusLabel;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView textTerms;

  /**
   * Private, so the only way to get an instance is through bind after every view has been found.
   */
  private DialogBluetoothScanBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView belowBelowLoaderTv, @NonNull TextView belowLoaderTv,
      @NonNull TextView btDisabledTv, @NonNull LinearLayout btDisabledView,
      @NonNull RelativeLayout dialogBgnd, @NonNull ImageView dialogExitButton,
      @NonNull ModiLoader loadingIndicator, @NonNull TextView noDevicesTv,
      @NonNull RecyclerView recyclerView, @NonNull TextView statusLabel,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView textTerms) {
    this.rootView = rootView;
    this.belowBelowLoaderTv = belowBelowLoaderTv;
    this.belowLoaderTv = belowLoaderTv;
    this.btDisabledTv = btDisabledTv;
    this.btDisabledView = btDisabledView;
    this.dialogBgnd = dialogBgnd;
    this.dialogExitButton = dialogExitButton;
    this.loadingIndicator = loadingIndicator;
    this.noDevicesTv = noDevicesTv;
    this.recyclerView = recyclerView;
    this.statusLabel = statusLabel;
    this.swipeRefresh = swipeRefresh;
    this.textTerms = textTerms;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBluetoothScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBluetoothScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the root afterwards keeps attachment under the flag's
    // control; a true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_bluetooth_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBluetoothScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is written before each lookup, so after a break it holds the id of the first missing
    // view; with only swipe_refresh and text_terms absent, the message names swipe_refresh.
    missingId: {
      id = R.id.belowBelowLoaderTv;
      TextView belowBelowLoaderTv = ViewBindings.findChildViewById(rootView, id);
      if (belowBelowLoaderTv == null) {
        break missingId;
      }

      id = R.id.belowLoaderTv;
      TextView belowLoaderTv = ViewBindings.findChildViewById(rootView, id);
      if (belowLoaderTv == null) {
        break missingId;
      }

      id = R.id.bt_disabled_tv;
      TextView btDisabledTv = ViewBindings.findChildViewById(rootView, id);
      if (btDisabledTv == null) {
        break missingId;
      }

      id = R.id.bt_disabled_view;
      LinearLayout btDisabledView = ViewBindings.findChildViewById(rootView, id);
      if (btDisabledView == null) {
        break missingId;
      }

      id = R.id.dialogBgnd;
      RelativeLayout dialogBgnd = ViewBindings.findChildViewById(rootView, id);
      if (dialogBgnd == null) {
        break missingId;
      }

      id = R.id.dialog_exit_button;
      ImageView dialogExitButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogExitButton == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ModiLoader loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.no_devices_tv;
      TextView noDevicesTv = ViewBindings.findChildViewById(rootView, id);
      if (noDevicesTv == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      // ViewBindings.findChildViewById looks among the root's children, so the root view's own id
      // is never matched.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.statusLabel;
      TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
      if (statusLabel == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.text_terms;
      TextView textTerms = ViewBindings.findChildViewById(rootView, id);
      if (textTerms == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so bind throws ClassCastException for a root of
      // another type.
      return new DialogBluetoothScanBinding((RelativeLayout) rootView, belowBelowLoaderTv,
          belowLoaderTv, btDisabledTv, btDisabledView, dialogBgnd, dialogExitButton,
          loadingIndicator, noDevicesTv, recyclerView, statusLabel, swipeRefresh, textTerms);
    }
    // getResourceName supplies the readable name of the missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
