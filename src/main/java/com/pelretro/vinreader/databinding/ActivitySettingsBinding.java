/*
 * Binds the settings screen layout to typed fields so callers reach its switches and text items
 * without repeated lookups. An instance comes from inflate, which inflates the layout and hands
 * the root to bind, or from bind called directly on a view that is already inflated. bind looks up
 * sixteen required child views by ID in a fixed order, and the constructor stores them together
 * with the root; every field is final and set once. If the layout lacks any of them, bind throws
 * an exception that names the first missing ID, so no instance holds a null view.
 */
package com.pelretro.vinreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.vinreader.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and reached only through getRoot; bind requires it
   * to be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView aboutBtn;

  @NonNull
  public final SwitchCompat checkAfricaSw;

  @NonNull
  public final SwitchCompat checkEuropeSw;

  @NonNull
  public final TextView eluaBtn;

  @NonNull
  public final SwitchCompat enableOdoSw;

  @NonNull
  public final SwitchCompat enableVinSw;

  @NonNull
  public final TextView firmwareBtn;

  @NonNull
  public final TextView languageBtn;

  @NonNull
  public final TextView languageTv;

  @NonNull
  public final LinearLayout list;

  @NonNull
  public final RelativeLayout nav;

  @NonNull
  public final TextView privacyBtn;

  @NonNull
  public final SwitchCompat showKmToMilesSwitch;

  @NonNull
  public final SwitchCompat showZeroModulesSw;

  @NonNull
  public final TextView termsBtn;

  @NonNull
  public final TextView titleBar;

  /**
   * Private, so instances come only from bind, which has already checked that each argument is
   * non-null; the arguments follow the same order as the lookups in bind.
   */
  private ActivitySettingsBinding(@NonNull RelativeLayout rootView, @NonNull TextView aboutBtn,
      @NonNull SwitchCompat checkAfricaSw, @NonNull SwitchCompat checkEuropeSw,
      @NonNull TextView eluaBtn, @NonNull SwitchCompat enableOdoSw,
      @NonNull SwitchCompat enableVinSw, @NonNull TextView firmwareBtn,
      @NonNull TextView languageBtn, @NonNull TextView languageTv, @NonNull LinearLayout list,
      @NonNull RelativeLayout nav, @NonNull TextView privacyBtn,
      @NonNull SwitchCompat showKmToMilesSwitch, @NonNull SwitchCompat showZeroModulesSw,
      @NonNull TextView termsBtn, @NonNull TextView titleBar) {
    this.rootView = rootView;
    this.aboutBtn = aboutBtn;
    this.checkAfricaSw = checkAfricaSw;
    this.checkEuropeSw = checkEuropeSw;
    this.eluaBtn = eluaBtn;
    this.enableOdoSw = enableOdoSw;
    this.enableVinSw = enableVinSw;
    this.firmwareBtn = firmwareBtn;
    this.languageBtn = languageBtn;
    this.languageTv = languageTv;
    this.list = list;
    this.nav = nav;
    this.privacyBtn = privacyBtn;
    this.showKmToMilesSwitch = showKmToMilesSwitch;
    this.showZeroModulesSw = showZeroModulesSw;
    this.termsBtn = termsBtn;
    this.titleBar = titleBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same view that was passed to bind, so attaching it brings every bound child
    // along.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets the parent supply layout parameters
    // for the root while this method decides about adding it; attachToParent true needs a non-null
    // parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // On the first missing child view, break out and report its ID.
    int id;
    // Each step writes the ID into id before searching, so when a lookup returns null and breaks
    // out, id still names the view that was missing; only the first absent view in this order is
    // reported, even if later ones are absent too.
    missingId: {
      id = R.id.about_btn;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no descendant carries the ID.
      TextView aboutBtn = ViewBindings.findChildViewById(rootView, id);
      if (aboutBtn == null) {
        break missingId;
      }

      id = R.id.check_africa_sw;
      SwitchCompat checkAfricaSw = ViewBindings.findChildViewById(rootView, id);
      if (checkAfricaSw == null) {
        break missingId;
      }

      id = R.id.check_europe_sw;
      SwitchCompat checkEuropeSw = ViewBindings.findChildViewById(rootView, id);
      if (checkEuropeSw == null) {
        break missingId;
      }

      id = R.id.eluaBtn;
      TextView eluaBtn = ViewBindings.findChildViewById(rootView, id);
      if (eluaBtn == null) {
        break missingId;
      }

      id = R.id.enable_odo_sw;
      SwitchCompat enableOdoSw = ViewBindings.findChildViewById(rootView, id);
      if (enableOdoSw == null) {
        break missingId;
      }

      id = R.id.enable_vin_sw;
      SwitchCompat enableVinSw = ViewBindings.findChildViewById(rootView, id);
      if (enableVinSw == null) {
        break missingId;
      }

      id = R.id.firmware_btn;
      TextView firmwareBtn = ViewBindings.findChildViewById(rootView, id);
      if (firmwareBtn == null) {
        break missingId;
      }

      id = R.id.language_btn;
      TextView languageBtn = ViewBindings.findChildViewById(rootView, id);
      if (languageBtn == null) {
        break missingId;
      }

      id = R.id.languageTv;
      TextView languageTv = ViewBindings.findChildViewById(rootView, id);
      if (languageTv == null) {
        break missingId;
      }

      id = R.id.list;
      LinearLayout list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.nav;
      RelativeLayout nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.privacyBtn;
      TextView privacyBtn = ViewBindings.findChildViewById(rootView, id);
      if (privacyBtn == null) {
        break missingId;
      }

      id = R.id.showKmToMilesSwitch;
      SwitchCompat showKmToMilesSwitch = ViewBindings.findChildViewById(rootView, id);
      if (showKmToMilesSwitch == null) {
        break missingId;
      }

      id = R.id.showZeroModulesSw;
      SwitchCompat showZeroModulesSw = ViewBindings.findChildViewById(rootView, id);
      if (showZeroModulesSw == null) {
        break missingId;
      }

      id = R.id.termsBtn;
      TextView termsBtn = ViewBindings.findChildViewById(rootView, id);
      if (termsBtn == null) {
        break missingId;
      }

      id = R.id.title_bar;
      TextView titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      // Reached only after every lookup has succeeded; the cast throws ClassCastException if the
      // root of the layout is not a RelativeLayout.
      return new ActivitySettingsBinding((RelativeLayout) rootView, aboutBtn, checkAfricaSw,
          checkEuropeSw, eluaBtn, enableOdoSw, enableVinSw, firmwareBtn, languageBtn, languageTv,
          list, nav, privacyBtn, showKmToMilesSwitch, showZeroModulesSw, termsBtn, titleBar);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message points
    // to the ID as written in the layout rather than to a number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException, in line with the NonNull contract: a missing view is
    // reported when bind runs rather than later, when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
