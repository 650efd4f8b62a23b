/*
 * View binding for R.layout.activity_history. inflate builds the layout and can attach it to a
 * parent, then hands the root to bind. bind looks up each required child by id in a fixed order,
 * and only when all are found does it build an instance holding the root and its children.
 * Otherwise it throws a NullPointerException naming the first id it could not find.
 */
package com.pelretro.vinreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.views.ModiLoader;
import com.pelretro.vinreader.R;

/**
 * Binds R.layout.activity_history. Every child view is required, and bind() throws on the first
 * one missing.
 */
public final class ActivityHistoryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText brandEt;

  @NonNull
  public final EditText engineEt;

  @NonNull
  public final ModiLoader loadingIndicator;

  @NonNull
  public final EditText modelEt;

  @NonNull
  public final EditText notesEt;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleBar;

  @NonNull
  public final EditText yearEt;

  /**
   * Private, so instances only come from bind, after every view has been found.
   */
  private ActivityHistoryBinding(@NonNull RelativeLayout rootView, @NonNull EditText brandEt,
      @NonNull EditText engineEt, @NonNull ModiLoader loadingIndicator, @NonNull EditText modelEt,
      @NonNull EditText notesEt, @NonNull RecyclerView recyclerView, @NonNull TextView titleBar,
      @NonNull EditText yearEt) {
    this.rootView = rootView;
    this.brandEt = brandEt;
    this.engineEt = engineEt;
    this.loadingIndicator = loadingIndicator;
    this.modelEt = modelEt;
    this.notesEt = notesEt;
    this.recyclerView = recyclerView;
    this.titleBar = titleBar;
    this.yearEt = yearEt;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the returned view is the layout's own root and not the parent;
    // it is added by hand next. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHistoryBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so after a break it names the view that was missing.
    int id;
    // A break leaves the labelled block and skips the return, landing on the throw below.
    missingId: {
      id = R.id.brand_et;
      EditText brandEt = ViewBindings.findChildViewById(rootView, id);
      if (brandEt == null) {
        break missingId;
      }

      id = R.id.engine_et;
      EditText engineEt = ViewBindings.findChildViewById(rootView, id);
      if (engineEt == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ModiLoader loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.model_et;
      EditText modelEt = ViewBindings.findChildViewById(rootView, id);
      if (modelEt == null) {
        break missingId;
      }

      id = R.id.notes_et;
      EditText notesEt = ViewBindings.findChildViewById(rootView, id);
      if (notesEt == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TextView titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.year_et;
      EditText yearEt = ViewBindings.findChildViewById(rootView, id);
      if (yearEt == null) {
        break missingId;
      }

      // Assumes the layout's root is a RelativeLayout; any other root fails this cast.
      return new ActivityHistoryBinding((RelativeLayout) rootView, brandEt, engineEt,
          loadingIndicator, modelEt, notesEt, recyclerView, titleBar, yearEt);
    }
    // getResourceName gives the full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
