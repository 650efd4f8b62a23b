/*
 * Lists VinSession objects through AbstractRecycler, one log_item row per session held by a
 * KeyValueHolder. Each row shows the formatted brand and model above a readable date and passes
 * its session to the click listener if one is set.
 */
package com.pelretro.vinreader.adapters;

import android.content.Context;
import android.view.View;

import com.pelretro.common.adapters.AbstractRecycler;
import com.pelretro.common.adapters.viewholders.KeyValueHolder;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.models.VinSession;

import java.util.List;

/**
 * Saved scan sessions, newest first as given: brand and model, then the date.
 */
public class LogsAdapter extends AbstractRecycler<VinSession, KeyValueHolder> {

    public interface OnItemClickListener {
        void onItemClick(VinSession session);
    }

    private final Context mContext;
    private OnItemClickListener mOnItemClickListener;

    public LogsAdapter(Context context) {
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setSessions(List<VinSession> sessions) {
        setItems(sessions);
    }

    @Override
    protected int getLayoutIdFor(int viewType) {
        return R.layout.log_item;
    }

    @Override
    protected KeyValueHolder createViewHolder(View view, int viewType) {
        return new KeyValueHolder(view);
    }

    @Override
    protected void updateViewHolder(VinSession session, KeyValueHolder holder, int viewType, int position) {
        // A null model is replaced with an empty string so the format does not print null;
        // carBrand is passed as it is.
        holder.firstLabel.setText(mContext.getString(R.string.brand_and_model, session.carBrand, session.carModel != null ? session.carModel : ""));
        holder.secondLabel.setText(UtilsKt.Companion.humanReadableDate(session.date));
        // Rebound on every update because holders are recycled; the listener is looked up only
        // when the row is tapped, so it can be set after binding.
        holder.root.setOnClickListener(view -> {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(session);
        });
    }
}
