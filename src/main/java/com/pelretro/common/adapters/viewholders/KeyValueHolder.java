package com.pelretro.common.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.R;

/**
 * View holder for parameter item.
 */
public class KeyValueHolder extends RecyclerView.ViewHolder {

    /* Views. */
    public final View root;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final TextView subLabel;

    /**
     * Constructor.
     *
     * @param itemView Item view.
     */
    public KeyValueHolder(final View itemView) {
        super(itemView);

        // save layout reference
        root = itemView;

        // find references to views
        firstLabel  = itemView.findViewById(R.id.nameTv);
        // findViewById returns null when the inflated layout lacks the id, so any of these labels
        // may be null for such layouts.
        secondLabel = itemView.findViewById(R.id.second_text);
        subLabel    = itemView.findViewById(R.id.sub_text);
    }
}
