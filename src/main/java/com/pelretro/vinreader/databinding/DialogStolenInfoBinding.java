/*
 * Wraps the dialog_stolen_info layout, whose root view is itself the ListView, so this binding
 * does no child lookups and cannot fail on a missing ID. inflate passes the inflated root to bind,
 * which casts it once and stores the same object as both rootView and listView1.
 */
package com.pelretro.vinreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.pelretro.vinreader.R;

public final class DialogStolenInfoBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView listView1;

  private DialogStolenInfoBinding(@NonNull ListView rootView, @NonNull ListView listView1) {
    this.rootView = rootView;
    this.listView1 = listView1;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStolenInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStolenInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_stolen_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStolenInfoBinding bind(@NonNull View rootView) {
    // The explicit check throws a NullPointerException with the message rootView before the cast,
    // even though the parameter is marked NonNull.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException when the root is some other view type; on success
    // listView1 and rootView refer to the same object.
    ListView listView1 = (ListView) rootView;

    return new DialogStolenInfoBinding((ListView) rootView, listView1);
  }
}
