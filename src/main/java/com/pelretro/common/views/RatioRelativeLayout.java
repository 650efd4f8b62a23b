/*
 * Resizes itself once, after its first global layout, so one side is a multiple of the other.
 * ratio, ratio_by_width and ratio_by_height come from XML attributes in init. The listener then
 * writes the new size into its own layout params as fixed pixel values. Only the constructors that
 * take attributes register this listener.
 */
package com.pelretro.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.pelretro.common.R;

public class RatioRelativeLayout extends RelativeLayout {

    /**
     * Usage:
     *      <com.pelretro.common.views.RatioRelativeLayout xmlns:android="http://schemas.android.com/apk/res/android"
     *             xmlns:app="http://schemas.android.com/apk/res-auto"
     *             android:layout_width="wrap_content"
     *             app:ratio_by_height="true"
     *             android:layout_height="match_parent">
     *         <TextView
     *             android:layout_width="wrap_content"
     *             android:layout_height="wrap_content"
     *             android:text="asddasd" />
     *     </com.pelretro.common.views.RatioRelativeLayout>
     */

    private boolean byWidth = false;
    private boolean byHeight = false;
    private float ratio = 1f;
    private int width = 0;
    private int height = 0;

    /**
     * No attributes are read and no listener is registered, so this instance is never resized.
     */
    public RatioRelativeLayout(Context context) {
        super(context);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioRelativeLayout, 0, 0);
        // Defaults to 1, which makes a square when either flag is set.
        ratio = a.getFloat(R.styleable.RatioRelativeLayout_ratio, 1f);
        byWidth = a.getBoolean(R.styleable.RatioRelativeLayout_ratio_by_width, false);
        byHeight = a.getBoolean(R.styleable.RatioRelativeLayout_ratio_by_height, false);
        a.recycle();

        final ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    RatioRelativeLayout.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Measures with unspecified specs, but the size used comes from
                    // getWidth/getHeight, which is the size from the layout that just ran.
                    RatioRelativeLayout.this.measure(0, 0);
                    width = getWidth();
                    height = getHeight();

                    // If both flags are set, width wins. Example: width 200 px with ratio 1.5
                    // gives height 300 px; ratio_by_height with height 400 px and ratio 0.5 gives
                    // width 200 px. The int cast drops any fraction.
                    if (byWidth) {
                        height = (int) (ratio * width);
                    }
                    else if (byHeight) {
                        width = (int) (ratio * height);
                    }

                    // With neither flag set, the current pixel size is still written, which
                    // replaces match_parent or wrap_content with fixed values.
                    ViewGroup.LayoutParams lp = RatioRelativeLayout.this.getLayoutParams();
                    lp.width = width;
                    lp.height = height;

                    RatioRelativeLayout.this.setLayoutParams(lp);
                    RatioRelativeLayout.this.invalidate();
                }
            });
        }
    }
}
