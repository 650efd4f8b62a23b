/*
 * Binds the fragment_brands layout, whose root RelativeLayout also serves as the activityBrands
 * field, plus one required RecyclerView found by ID. inflate produces the view tree and calls
 * bind. bind either returns an instance with both views non-null or throws an exception naming the
 * missing ID.
 */
package com.pelretro.vinreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.vinreader.R;

public final class FragmentBrandsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityBrands;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentBrandsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityBrands, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.activityBrands = activityBrands;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBrandsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBrandsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent; inflating with attach false and adding the
    // view afterwards keeps the parent's layout parameters on the root.
    View root = inflater.inflate(R.layout.fragment_brands, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBrandsBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out and report its ID.
    int id;
    missingId: {
      // This view is the root itself, so it is cast rather than looked up; findChildViewById skips
      // the root and would not find it.
      RelativeLayout activityBrands = (RelativeLayout) rootView;

      id = R.id.recycler_view;
      // The recycler_view ID also appears in other layouts; this search covers only the
      // descendants of this root, so those do not interfere.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentBrandsBinding((RelativeLayout) rootView, activityBrands, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
