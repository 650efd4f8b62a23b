/*
 * Merges header rows into a wrapped adapter's list. setSections sorts the sections and gives each
 * one a sectionedPosition, which is its base position shifted by the headers before it. Those
 * sections are stored in a SparseArray keyed by that position. Every position query first checks
 * that array: a hit is a header, and anything else is mapped back to a base position by
 * subtracting the headers at or before it. The grid's span lookup makes headers full width, and
 * base view types are shifted up by one so that 0 marks a header.
 */
package com.pelretro.common.views;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Wraps another adapter and puts a header row, as wide as the grid, before the item at each
 * section's firstPosition. Changes to the wrapped adapter redraw the whole list.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType adds one to every base type and onCreateViewHolder subtracts it, so a base
     * type of 0 is not taken for a header.
     */
    private static final int SECTION_TYPE = 0;

    public interface OnHeaderCallback {
        void onHeaderPressed(Section section, int relativeSectionPosition, Object sectionHeaderView);

        void onHeaderLongPressed(Section section, int relativeSectionPosition, Object sectionHeaderView);
    }

    public static class Section {
        public int firstPosition;
        /**
         * Written by setSections: firstPosition plus the number of headers sorted before this one.
         */
        int sectionedPosition;
        final CharSequence title;

        public Section(int firstPosition, String title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    /**
     * When null, header taps do nothing and long presses return false so they are not consumed.
     */
    public OnHeaderCallback onHeaderCallback;

    private final Context mContext;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter mBaseAdapter;
    /**
     * SparseArray keeps its keys ascending, which lets sectionedPositionToPosition stop at the
     * first larger key and lets indexOfKey give a header's order.
     */
    private final SparseArray<Section> mSections = new SparseArray<>();

    @SuppressWarnings("rawtypes")
    public SectionedGridRecyclerViewAdapter(Context context, RecyclerView recyclerView, int sectionResourceId,
                                            int textResourceId, RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;

        // The positions in these callbacks are base positions and are not translated to sectioned
        // ones, so any change redraws everything instead.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });

        // The RecyclerView must already have a GridLayoutManager; another layout manager fails the
        // cast and none fails on setSpanSizeLookup.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public void setSections(Section[] sections) {
        mSections.clear();
        // The clone keeps the caller's array order, but the Section objects are shared, so their
        // sectionedPosition is written in place.
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        // Each header moves the items after it down by one row.
        int offset = 0;
        for (Section section : sorted) {
            // For firstPositions 0 and 3 this gives 0 and 4, so base items 0 to 2 sit at 1 to 3
            // and base item 3 at 5. Two sections with the same firstPosition become two headers in
            // a row.
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    /**
     * Subtracts one for each header key at or below the position. With headers at 0 and 4,
     * position 5 passes both keys and maps to 3, while position 2 stops at key 4 and maps to 1. It
     * is only meaningful for positions that are not headers.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.keyAt(i) > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        // Removes the shift added in getItemViewType, so the base adapter sees its own type.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            Section section = mSections.get(position);
            // The header's index among all headers, 0 for the first, which is passed to the
            // callback.
            int relativeSectionPosition = mSections.indexOfKey(position);
            ((SectionViewHolder) holder).title.setText(section.title);
            // Listeners are set on every bind because holders are recycled. Each lambda captures
            // this bind's section, and the callback field is read only when the row is clicked.
            holder.itemView.setOnClickListener(view -> {
                if (onHeaderCallback != null)
                    onHeaderCallback.onHeaderPressed(section, relativeSectionPosition, view);
            });
            holder.itemView.setOnLongClickListener(view -> {
                if (onHeaderCallback == null)
                    return false;
                onHeaderCallback.onHeaderLongPressed(section, relativeSectionPosition, view);
                return true;
            });
        } else {
            // This holder came from the base adapter's onCreateViewHolder, so the base adapter
            // binds it at the translated position.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // Each section adds exactly one header row to the base count.
        return mBaseAdapter.getItemCount() + mSections.size();
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }
}
