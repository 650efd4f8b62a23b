/*
 * Binds the fragment_logs layout to typed fields: the root RelativeLayout, also exposed as
 * activityLogs, and nine required children, among them a RecyclerView, a WebView and a
 * FrameLayout. inflate creates the view tree and gives its root to bind, which finds the nine
 * children in a fixed order and constructs the instance only when every one exists. Otherwise bind
 * throws an exception naming the first missing ID, so all fields of a returned binding are
 * non-null and stay fixed for its lifetime.
 */
package com.pelretro.vinreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.vinreader.R;

public final class FragmentLogsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout activityLogs;

  @NonNull
  public final LinearLayout containerSelection;

  @NonNull
  public final ImageView deleteSelectedBtn;

  @NonNull
  public final ImageView deselectBtn;

  @NonNull
  public final ImageView downloadSelectedBtn;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView selectedCountTv;

  @NonNull
  public final WebView webview;

  @NonNull
  public final ImageView webviewCloseBtn;

  @NonNull
  public final FrameLayout webviewContainer;

  /**
   * Receives the root as both rootView and activityLogs; the other nine arguments follow the order
   * of the lookups in bind.
   */
  private FragmentLogsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout activityLogs, @NonNull LinearLayout containerSelection,
      @NonNull ImageView deleteSelectedBtn, @NonNull ImageView deselectBtn,
      @NonNull ImageView downloadSelectedBtn, @NonNull RecyclerView recyclerView,
      @NonNull TextView selectedCountTv, @NonNull WebView webview,
      @NonNull ImageView webviewCloseBtn, @NonNull FrameLayout webviewContainer) {
    this.rootView = rootView;
    this.activityLogs = activityLogs;
    this.containerSelection = containerSelection;
    this.deleteSelectedBtn = deleteSelectedBtn;
    this.deselectBtn = deselectBtn;
    this.downloadSelectedBtn = downloadSelectedBtn;
    this.recyclerView = recyclerView;
    this.selectedCountTv = selectedCountTv;
    this.webview = webview;
    this.webviewCloseBtn = webviewCloseBtn;
    this.webviewContainer = webviewContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent; attach false here lets the parent set layout
    // parameters without the root being added twice, since addView below does the adding.
    View root = inflater.inflate(R.layout.fragment_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLogsBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out and report its ID.
    int id;
    missingId: {
      // The root plays this role, so it is cast; findChildViewById skips the root and would return
      // null for it.
      RelativeLayout activityLogs = (RelativeLayout) rootView;

      // From here on, each ID is stored before its search, so a break leaves id naming the first
      // missing child: with deselect_btn absent, containerSelection and deleteSelectedBtn are
      // found, the search stops at deselect_btn, and that ID is reported even if later views are
      // missing too.
      id = R.id.container_selection;
      LinearLayout containerSelection = ViewBindings.findChildViewById(rootView, id);
      if (containerSelection == null) {
        break missingId;
      }

      id = R.id.delete_selected_btn;
      ImageView deleteSelectedBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteSelectedBtn == null) {
        break missingId;
      }

      id = R.id.deselect_btn;
      ImageView deselectBtn = ViewBindings.findChildViewById(rootView, id);
      if (deselectBtn == null) {
        break missingId;
      }

      id = R.id.download_selected_btn;
      ImageView downloadSelectedBtn = ViewBindings.findChildViewById(rootView, id);
      if (downloadSelectedBtn == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.selected_count_tv;
      TextView selectedCountTv = ViewBindings.findChildViewById(rootView, id);
      if (selectedCountTv == null) {
        break missingId;
      }

      id = R.id.webview;
      // The search covers the whole subtree, so webview is found whether or not it sits within
      // webviewContainer, which is looked up separately below.
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      id = R.id.webview_close_btn;
      ImageView webviewCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (webviewCloseBtn == null) {
        break missingId;
      }

      id = R.id.webview_container;
      FrameLayout webviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webviewContainer == null) {
        break missingId;
      }

      // Reached only when all nine lookups have succeeded; the cast throws ClassCastException if
      // the root is not a RelativeLayout.
      return new FragmentLogsBinding((RelativeLayout) rootView, activityLogs, containerSelection,
          deleteSelectedBtn, deselectBtn, downloadSelectedBtn, recyclerView, selectedCountTv,
          webview, webviewCloseBtn, webviewContainer);
    }
    // Formats the failing ID as package:type/entry, so the message names the ID from the layout
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
