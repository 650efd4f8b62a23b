/*
 * Holds the views of one Bluetooth list row, looked up once when the holder is created so binding
 * code can reuse them.
 */
package com.pelretro.common.adapters.viewholders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.R;

public class BluetoothHolder extends RecyclerView.ViewHolder {

    public final View root;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final View grayView;

    public BluetoothHolder(View root) {
        super(root);
        this.root = root;
        firstLabel = root.findViewById(R.id.nameTv);
        secondLabel = root.findViewById(R.id.second_text);
        grayView = root.findViewById(R.id.grayView);

        // Styling once here spares the binder from doing it for each row; a layout without nameTv
        // makes this line throw.
        firstLabel.setTypeface(null, Typeface.BOLD);
    }
}
