/*
 * Holds the views of one list row, looked up once by id in the constructor, and updates its count
 * badge and status circle; the badge and status views may be absent from a layout, so their
 * setters do nothing when those lookups returned null.
 */
package com.pelretro.common.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelretro.common.R;
import com.pelretro.common.activities.ApplicationCmn;
import com.pelretro.common.util.CircleView;

import java.util.Locale;

public class ViewHolder extends HighlightableViewHolder {

    private final TextView badgeText;
    private final CircleView badgeCircle;
    private final CircleView statusCircle;

    public final TextView firstLabel;
    public final TextView secondLabel;
    public final TextView thirdLabel;
    public final View button;

    public ViewHolder(View view) {
        super(view);
        firstLabel = view.findViewById(R.id.first_text);
        secondLabel = view.findViewById(R.id.second_text);
        thirdLabel = view.findViewById(R.id.third_text);
        button = view.findViewById(R.id.button);
        // highlight is a field inherited from HighlightableViewHolder, filled here with the rest
        // of the row views.
        highlight = view.findViewById(R.id.highlight);
        badgeText = view.findViewById(R.id.badgeText);
        badgeCircle = view.findViewById(R.id.badgeCircle);
        statusCircle = view.findViewById(R.id.status_circle);
    }

    // A negative value shows "-", zero hides the badge
    public void setBadge(int badged)
    {
        if (badgeCircle == null || badgeText == null)
            return;

        // The badge color is reset to the accent color on every call, overriding any earlier
        // setCircleColor on it.
        badgeCircle.setCircleColor(ContextCompat.getColor(ApplicationCmn.getInstance(), R.color.colorAccent));
        if (badged < 0)
        {
            badgeCircle.setVisibility(View.VISIBLE);
            badgeText.setVisibility(View.VISIBLE);
            badgeText.setText("-");
        }
        else {
            // Zero uses INVISIBLE rather than GONE, so the badge keeps its space; the text is
            // still written, e.g. 0 sets a hidden "0" and 7 shows "7".
            int visible = (badged > 0) ? View.VISIBLE : View.INVISIBLE;
            badgeCircle.setVisibility(visible);
            badgeText.setVisibility(visible);
            // Locale.ENGLISH gives ASCII digits whatever the device locale.
            badgeText.setText(String.format(Locale.ENGLISH, "%d", badged));
        }
    }

    public void setStatusCircle(int color) {
        if (statusCircle != null) {
            // Nothing in this class hides the status circle again, so once a color is set it stays
            // visible for later binds of this holder.
            statusCircle.setVisibility(View.VISIBLE);
            statusCircle.setCircleColor(color);
        }
    }
}
