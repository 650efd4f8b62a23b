/*
 * Plain holder pairing a thumbnail image view with its text label.
 */
package com.pelretro.common.adapters.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class ThumbnailHolder {
    public ImageView thumbImage;
    public TextView textView;
}
