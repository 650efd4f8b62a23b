/*
 * Gives typed access to the twenty child views of the dialog_toc layout under a FrameLayout root.
 * The views form three numbered groups, each with a TitleTv TextView, a CBTv TextView, and an
 * AppCompatCheckBox inside a RelativeLayout container. Groups 1 and 2 also have a LinearLayout
 * container and a ScrollView. Besides the groups there are a part4Btn Button, a titleTv and two
 * divider Views. bind resolves all twenty in one pass and throws on the first id it cannot find,
 * so the layout must keep every one of these ids.
 */
package com.pelretro.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelretro.common.R;

public final class DialogTocBinding implements ViewBinding {
  /**
   * The root is a FrameLayout here, unlike the RelativeLayout roots of the other dialog bindings,
   * so getRoot and bind use that type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Both dividers are typed as plain View, so bind accepts any view class carrying these ids.
   */
  @NonNull
  public final View dividerBot;

  @NonNull
  public final View dividerTop;

  @NonNull
  public final TextView part1CBTv;

  /**
   * Typed as AppCompatCheckBox rather than the platform CheckBox. The view with this id must be
   * assignable to it, or the assignment in bind fails with ClassCastException.
   */
  @NonNull
  public final AppCompatCheckBox part1Checkbox;

  @NonNull
  public final RelativeLayout part1CheckboxContainer;

  @NonNull
  public final LinearLayout part1Container;

  @NonNull
  public final TextView part1TitleTv;

  /**
   * part1Tv and part2Tv hold ScrollViews, not TextViews, so TextView methods are not available on
   * them.
   */
  @NonNull
  public final ScrollView part1Tv;

  @NonNull
  public final TextView part2CBTv;

  @NonNull
  public final AppCompatCheckBox part2Checkbox;

  @NonNull
  public final RelativeLayout part2CheckboxContainer;

  @NonNull
  public final LinearLayout part2Container;

  @NonNull
  public final TextView part2TitleTv;

  @NonNull
  public final ScrollView part2Tv;

  @NonNull
  public final TextView part3CBTv;

  @NonNull
  public final AppCompatCheckBox part3Checkbox;

  @NonNull
  public final RelativeLayout part3CheckboxContainer;

  /**
   * Group 3 has no LinearLayout container or ScrollView field, so code that handles the groups
   * alike cannot treat it like groups 1 and 2.
   */
  @NonNull
  public final TextView part3TitleTv;

  /**
   * The only Button in this layout and the only part4 view.
   */
  @NonNull
  public final Button part4Btn;

  @NonNull
  public final TextView titleTv;

  /**
   * Parameters follow the same order as the lookups in bind: dividers first, titleTv last.
   */
  private DialogTocBinding(@NonNull FrameLayout rootView, @NonNull View dividerBot,
      @NonNull View dividerTop, @NonNull TextView part1CBTv,
      @NonNull AppCompatCheckBox part1Checkbox,
      @NonNull RelativeLayout part1CheckboxContainer, @NonNull LinearLayout part1Container,
      @NonNull TextView part1TitleTv, @NonNull ScrollView part1Tv, @NonNull TextView part2CBTv,
      @NonNull AppCompatCheckBox part2Checkbox,
      @NonNull RelativeLayout part2CheckboxContainer, @NonNull LinearLayout part2Container,
      @NonNull TextView part2TitleTv, @NonNull ScrollView part2Tv, @NonNull TextView part3CBTv,
      @NonNull AppCompatCheckBox part3Checkbox,
      @NonNull RelativeLayout part3CheckboxContainer, @NonNull TextView part3TitleTv,
      @NonNull Button part4Btn, @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.dividerBot = dividerBot;
    this.dividerTop = dividerTop;
    this.part1CBTv = part1CBTv;
    this.part1Checkbox = part1Checkbox;
    this.part1CheckboxContainer = part1CheckboxContainer;
    this.part1Container = part1Container;
    this.part1TitleTv = part1TitleTv;
    this.part1Tv = part1Tv;
    this.part2CBTv = part2CBTv;
    this.part2Checkbox = part2Checkbox;
    this.part2CheckboxContainer = part2CheckboxContainer;
    this.part2Container = part2Container;
    this.part2TitleTv = part2TitleTv;
    this.part2Tv = part2Tv;
    this.part3CBTv = part3CBTv;
    this.part3Checkbox = part3Checkbox;
    this.part3CheckboxContainer = part3CheckboxContainer;
    this.part3TitleTv = part3TitleTv;
    this.part4Btn = part4Btn;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the view to parent by hand when asked. attachToParent true with
    // a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_toc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTocBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Twenty lookups, each storing its id first, so a break out of this block leaves id at the
    // view that failed. The order decides which id is reported when several are missing. For
    // example, with part2Tv and titleTv both absent, the message names part2Tv.
    missingId: {
      // Dividers are resolved first, so a layout without dividerBot fails before any group view is
      // searched.
      id = R.id.dividerBot;
      View dividerBot = ViewBindings.findChildViewById(rootView, id);
      if (dividerBot == null) {
        break missingId;
      }

      id = R.id.dividerTop;
      View dividerTop = ViewBindings.findChildViewById(rootView, id);
      if (dividerTop == null) {
        break missingId;
      }

      id = R.id.part1CBTv;
      TextView part1CBTv = ViewBindings.findChildViewById(rootView, id);
      if (part1CBTv == null) {
        break missingId;
      }

      id = R.id.part1Checkbox;
      AppCompatCheckBox part1Checkbox = ViewBindings.findChildViewById(rootView, id);
      if (part1Checkbox == null) {
        break missingId;
      }

      id = R.id.part1CheckboxContainer;
      RelativeLayout part1CheckboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (part1CheckboxContainer == null) {
        break missingId;
      }

      id = R.id.part1Container;
      LinearLayout part1Container = ViewBindings.findChildViewById(rootView, id);
      if (part1Container == null) {
        break missingId;
      }

      id = R.id.part1TitleTv;
      TextView part1TitleTv = ViewBindings.findChildViewById(rootView, id);
      if (part1TitleTv == null) {
        break missingId;
      }

      id = R.id.part1Tv;
      ScrollView part1Tv = ViewBindings.findChildViewById(rootView, id);
      if (part1Tv == null) {
        break missingId;
      }

      id = R.id.part2CBTv;
      TextView part2CBTv = ViewBindings.findChildViewById(rootView, id);
      if (part2CBTv == null) {
        break missingId;
      }

      id = R.id.part2Checkbox;
      AppCompatCheckBox part2Checkbox = ViewBindings.findChildViewById(rootView, id);
      if (part2Checkbox == null) {
        break missingId;
      }

      id = R.id.part2CheckboxContainer;
      RelativeLayout part2CheckboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (part2CheckboxContainer == null) {
        break missingId;
      }

      id = R.id.part2Container;
      LinearLayout part2Container = ViewBindings.findChildViewById(rootView, id);
      if (part2Container == null) {
        break missingId;
      }

      id = R.id.part2TitleTv;
      TextView part2TitleTv = ViewBindings.findChildViewById(rootView, id);
      if (part2TitleTv == null) {
        break missingId;
      }

      id = R.id.part2Tv;
      ScrollView part2Tv = ViewBindings.findChildViewById(rootView, id);
      if (part2Tv == null) {
        break missingId;
      }

      id = R.id.part3CBTv;
      TextView part3CBTv = ViewBindings.findChildViewById(rootView, id);
      if (part3CBTv == null) {
        break missingId;
      }

      id = R.id.part3Checkbox;
      AppCompatCheckBox part3Checkbox = ViewBindings.findChildViewById(rootView, id);
      if (part3Checkbox == null) {
        break missingId;
      }

      id = R.id.part3CheckboxContainer;
      RelativeLayout part3CheckboxContainer = ViewBindings.findChildViewById(rootView, id);
      if (part3CheckboxContainer == null) {
        break missingId;
      }

      id = R.id.part3TitleTv;
      TextView part3TitleTv = ViewBindings.findChildViewById(rootView, id);
      if (part3TitleTv == null) {
        break missingId;
      }

      id = R.id.part4Btn;
      Button part4Btn = ViewBindings.findChildViewById(rootView, id);
      if (part4Btn == null) {
        break missingId;
      }

      id = R.id.titleTv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      // Every local is non-null by now. The cast to FrameLayout throws ClassCastException if bind
      // was given a root of another type.
      return new DialogTocBinding((FrameLayout) rootView, dividerBot, dividerTop, part1CBTv,
          part1Checkbox, part1CheckboxContainer, part1Container, part1TitleTv, part1Tv, part2CBTv,
          part2Checkbox, part2CheckboxContainer, part2Container, part2TitleTv, part2Tv, part3CBTv,
          part3Checkbox, part3CheckboxContainer, part3TitleTv, part4Btn, titleTv);
    }
    // Turns the stored int id into its resource name, so the exception text identifies the missing
    // view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
