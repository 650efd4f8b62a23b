/*
 * Shows a scan's VinResult rows with the module name, an identifier line and a stolen-vehicle
 * line. When checkVinOnline is true and a session is set, the first bind of a result without an
 * answer starts vinSession.checkStolen. The answer is stored on the result and the whole list is
 * redrawn on the main thread. A tap highlights the row and passes the result and its current
 * answer to the listener.
 */
package com.pelretro.vinreader.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.pelretro.common.adapters.AbstractRecycler;
import com.pelretro.common.adapters.viewholders.ModuleViewHolder;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.managers.StolenManager;
import com.pelretro.vinreader.models.StolenInfo;
import com.pelretro.vinreader.models.VinResult;
import com.pelretro.vinreader.models.VinSession;

import java.io.IOException;
import java.util.List;

/**
 * Rows of one scan's results: module name, the VIN (or odometer) with its type, and, while
 * online checks are on, the stolen-vehicle answer for that VIN.
 */
public class ModulesAdapter extends AbstractRecycler<VinResult, ModuleViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(VinResult vinResult, StolenInfo stolenInfo);
    }

    public interface OnStolenInfoClickListener {
        void onItemClick(StolenInfo stolenInfo);
    }

    private final Context mContext;
    /**
     * Online lookups need both this session and checkVinOnline, and both are public fields read at
     * bind time.
     */
    public VinSession vinSession;
    public boolean checkVinOnline;
    private OnItemClickListener mOnItemClickListener;

    public ModulesAdapter(Context context) {
        mContext = context;
    }

    /**
     * Fills the rows straight from the session's results.
     */
    public ModulesAdapter(Context context, VinSession vinSession) {
        this(context);
        this.vinSession = vinSession;
        setItems(vinSession.vinResults());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Wraps the single-argument listener into the two-argument one, replacing any listener set
     * earlier; only one is kept.
     */
    public void setOnItemClickListener(OnStolenInfoClickListener listener) {
        mOnItemClickListener = (vinResult, stolenInfo) -> listener.onItemClick(stolenInfo);
    }

    public void setItems(List<VinResult> items) {
        super.setItems(items);
    }

    @Override
    protected int getLayoutIdFor(int viewType) {
        return R.layout.three_list_item;
    }

    @Override
    protected ModuleViewHolder createViewHolder(View view, int viewType) {
        return new ModuleViewHolder(view);
    }

    @Override
    protected void updateViewHolder(VinResult result, ModuleViewHolder holder, int viewType, int position) {
        holder.firstLabel.setText(result.ecuName);

        // The label prefers vinType and falls back to odoName. The value prefers the VIN, then a
        // non-negative odometer truncated to an int, else nothing. With no VIN, odoName "ODO" and
        // odoValue 12345.7, the row reads "ODO: 12345".
        String name = result.vinType != null && !result.vinType.isEmpty() ? result.vinType : result.odoName;
        String value = result.vin != null && !result.vin.isEmpty() ? result.vin
                : result.odoValue >= 0 ? String.valueOf((int) result.odoValue) : "";
        // Without a label the value appears alone, with no colon.
        holder.secondLabel.setText(name != null && !name.isEmpty() ? name + ": " + value : value);

        StolenInfo stolenInfo = result.stolenInfo;
        holder.thirdLabel.setText(stolenInfo != null ? stolenInfo.getMessage() : "");
        // Red only for an answer reporting a stolen car; no answer or a clean one stays gray.
        holder.thirdLabel.setTextColor(stolenInfo != null && stolenInfo.carIsStolen() ? Color.RED : mContext.getColor(R.color.colorGray1));

        // Each VIN is looked up once per row; the answer is saved with the result and redrawn.
        if (stolenInfo == null && checkVinOnline && vinSession != null && !result.stolenInfoIsRequested) {
            // The flag is set before the request so rebinds during it do not ask again. After an
            // error it stays true and stolenInfo stays null, so the row keeps an empty line.
            result.stolenInfoIsRequested = true;
            vinSession.checkStolen(result, new StolenManager.StolenInfoCallback() {
                @Override
                public void finished(StolenInfo info) {
                    result.stolenInfo = info;
                    // The answer is handed over with runOnMainThread because adapter notifications
                    // belong on the main thread; the lambda returns null for the Kotlin function
                    // type.
                    UtilsKt.Companion.runOnMainThread(() -> {
                        // The rebind now finds stolenInfo set, so no new request starts.
                        notifyDataSetChanged();
                        return null;
                    });
                }

                @Override
                public void error(IOException e) {
                }
            });
        }

        // result.stolenInfo is read on tap, so an answer that came after binding is still passed.
        holder.itemView.setOnClickListener(view -> {
            holder.highlight();
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClick(result, result.stolenInfo);
        });
    }
}
