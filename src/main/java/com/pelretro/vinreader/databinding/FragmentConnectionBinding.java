/*
 * Binds the fragment_connection layout to final fields for its seven required children and its
 * RelativeLayout root. inflate creates the view tree and passes it to bind, which checks popupView
 * first and unlockBtn last, writing each ID into id before the search. The instance is built only
 * when all seven are found; otherwise bind throws an exception naming the first missing one, so
 * callers never see a partly filled binding.
 */
package com.pelretro.vinreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.vinreader.R;

public final class FragmentConnectionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout popupView;

  @NonNull
  public final TextView popupViewText;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final Button unlockBtn;

  /**
   * Called only from bind, with non-null views in the same order in which bind finds them.
   */
  private FragmentConnectionBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout popupView, @NonNull TextView popupViewText,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView textView1, @NonNull TextView textView2, @NonNull Button unlockBtn) {
    this.rootView = rootView;
    this.popupView = popupView;
    this.popupViewText = popupViewText;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.textView1 = textView1;
    this.textView2 = textView2;
    this.unlockBtn = unlockBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the root given to bind, not swipeRefresh or any other child.
    return rootView;
  }

  @NonNull
  public static FragmentConnectionBinding inflate(@NonNull LayoutInflater inflater) {
    // For use when no container exists yet: nothing is attached, and the root gets no layout
    // parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentConnectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, because addView is called on it; inflating
    // with attach false first still lets the parent supply layout parameters for the root.
    View root = inflater.inflate(R.layout.fragment_connection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentConnectionBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out and report its ID.
    int id;
    // Leaving this block with break skips the constructor and falls through to the error path,
    // where id still holds the ID that failed.
    missingId: {
      id = R.id.popup_view;
      RelativeLayout popupView = ViewBindings.findChildViewById(rootView, id);
      if (popupView == null) {
        break missingId;
      }

      id = R.id.popup_view_text;
      TextView popupViewText = ViewBindings.findChildViewById(rootView, id);
      if (popupViewText == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      // The search covers the whole subtree, so the recyclerView found above is located whether or
      // not it lies inside this view.
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.text_view_1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.text_view_2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.unlock_btn;
      Button unlockBtn = ViewBindings.findChildViewById(rootView, id);
      if (unlockBtn == null) {
        break missingId;
      }

      return new FragmentConnectionBinding((RelativeLayout) rootView, popupView, popupViewText,
          recyclerView, swipeRefresh, textView1, textView2, unlockBtn);
    }
    // Turns the numeric ID into its resource name; if only unlock_btn is absent, for example, all
    // six earlier lookups succeed and the message ends with the package-qualified name of
    // unlock_btn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
