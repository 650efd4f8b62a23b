/*
 * Gives row holders a brief flash: subclasses assign the highlight view, and highlight() colors
 * it, then clears it after 500 milliseconds.
 */
package com.pelretro.common.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.R;
import com.pelretro.common.util.UtilsKt;

public abstract class HighlightableViewHolder extends RecyclerView.ViewHolder {


    /**
     * Package-private so subclasses in this package can set it; left null, highlight() does
     * nothing.
     */
    View highlight;

    HighlightableViewHolder(View itemView) {
        super(itemView);
    }


    public void highlight() {
        if (highlight != null) {
            highlight.setBackgroundResource(R.color.highlight);
            UtilsKt.Companion.delayMsecs(500, () -> {
                highlight.setBackgroundResource(R.color.transparent);
                return null;
            });
        }
    }

}
