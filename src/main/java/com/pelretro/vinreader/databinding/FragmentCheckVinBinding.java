/*
 * Binds the fragment_check_vin layout to typed fields: the root RelativeLayout, held privately as
 * rootView and publicly as activityLogs, plus six required children found by ID. inflate builds
 * the view tree and hands its root to bind, which checks the children in a fixed order and
 * constructs the instance only when all are present. A missing child ends bind with an exception
 * naming its ID, so every field of a returned instance is non-null.
 */
package com.pelretro.vinreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.views.ModiLoader;
import com.pelretro.vinreader.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentCheckVinBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityLogs;

  @NonNull
  public final TextInputEditText edittext;

  @NonNull
  public final TextInputLayout input;

  /**
   * Its type comes from com.pelretro.common.views; the layout must declare a view with the
   * loadingIndicator ID, or bind fails as it would for any other child.
   */
  @NonNull
  public final ModiLoader loadingIndicator;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final RelativeLayout nothingFound;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Receives the same root object twice, once as rootView and once as activityLogs.
   */
  private FragmentCheckVinBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityLogs, @NonNull TextInputEditText edittext,
      @NonNull TextInputLayout input, @NonNull ModiLoader loadingIndicator, @NonNull ImageView logo,
      @NonNull RelativeLayout nothingFound, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.activityLogs = activityLogs;
    this.edittext = edittext;
    this.input = input;
    this.loadingIndicator = loadingIndicator;
    this.logo = logo;
    this.nothingFound = nothingFound;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCheckVinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCheckVinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, because the root is added to it only
    // after inflation.
    View root = inflater.inflate(R.layout.fragment_check_vin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCheckVinBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out and report its ID.
    int id;
    missingId: {
      // Cast rather than looked up, because this view is the root, which findChildViewById does
      // not examine.
      RelativeLayout activityLogs = (RelativeLayout) rootView;

      id = R.id.edittext;
      // Lookups search the whole subtree, so edittext is found even if it is nested inside the
      // input layout found next; the order only decides which absence is reported first.
      TextInputEditText edittext = ViewBindings.findChildViewById(rootView, id);
      if (edittext == null) {
        break missingId;
      }

      id = R.id.input;
      TextInputLayout input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ModiLoader loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.nothing_found;
      RelativeLayout nothingFound = ViewBindings.findChildViewById(rootView, id);
      if (nothingFound == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentCheckVinBinding((RelativeLayout) rootView, activityLogs, edittext, input,
          loadingIndicator, logo, nothingFound, recyclerView);
    }
    // Reached only by a break; id then holds the view that failed, and getResourceName gives its
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
