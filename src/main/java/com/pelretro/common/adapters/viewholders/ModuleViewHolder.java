/*
 * Holds the views of one module row and offers two setters that drive its badge and status dot; it
 * gets the flash behavior by assigning the inherited highlight view in its constructor.
 */
package com.pelretro.common.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelretro.common.R;
import com.pelretro.common.activities.ApplicationCmn;
import com.pelretro.common.util.CircleView;

import java.util.Locale;

public class ModuleViewHolder extends HighlightableViewHolder {
    final public TextView firstLabel;
    final public TextView secondLabel;
    final public TextView thirdLabel;
    final public TextView forthLabel;
    final public View button;

    private final TextView badgeText;
    private final CircleView badgeCircle;
    private final CircleView statusCircle;

    public ModuleViewHolder(final View view) {
        super(view);

        firstLabel = view.findViewById(R.id.nameTv);
        secondLabel = view.findViewById(R.id.second_text);
        thirdLabel = view.findViewById(R.id.third_text);
        forthLabel = view.findViewById(R.id.forthLabel);

        button = view.findViewById(R.id.button);
        highlight = view.findViewById(R.id.highlight);

        // find references to views
        badgeText = view.findViewById(R.id.badgeText);
        badgeCircle = view.findViewById(R.id.badgeCircle);
        statusCircle = view.findViewById(R.id.status_circle);
    }

    public void setBadge(int value) {
        // Nothing happens unless both badge views were found in the layout; the accent color is
        // applied again on every call.
        if (badgeCircle != null && badgeText != null) {
            badgeCircle.setCircleColor(ContextCompat.getColor(ApplicationCmn.getInstance(), R.color.colorAccent));
            // A negative value shows a dash instead of a number, so -1 displays "-" with both
            // badge views visible.
            if (value < 0) {
                badgeCircle.setVisibility(View.VISIBLE);
                badgeText.setVisibility(View.VISIBLE);
                badgeText.setText("-");
            } else {
                // Zero hides the badge, but INVISIBLE keeps its space so the row does not shift; 5
                // shows "5".
                int visibility = (value > 0) ? View.VISIBLE : View.INVISIBLE;
                badgeCircle.setVisibility(visibility);
                badgeText.setVisibility(visibility);
                // Locale.ENGLISH keeps the digits ASCII whatever the device language is.
                badgeText.setText(String.format(Locale.ENGLISH, "%d", value));
            }
        }
    }

    /**
     * Only shows and recolors the dot; nothing here hides it again.
     */
    public void setStatusCircle(int color) {
        if (statusCircle != null) {
            statusCircle.setVisibility(View.VISIBLE);
            statusCircle.setCircleColor(color);
        }
    }

}
