package com.pelretro.common.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract class for creating item adapters.
 *
 * @param <VH> Custom view holder
 */
public abstract class AbstractRecycler<I, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * List of items.
     */
    protected final List<I> mItems;

    /**
     * Constructor using a new empty list of items.
     */
    public AbstractRecycler() {
        // The default list is a mutable ArrayList, so add, remove and clear work without a
        // caller-supplied list.
        this(new ArrayList<>());
    }

    /**
     * Constructor for keeping custom supplied list of items.
     *
     * @param items List of items.
     */
    public AbstractRecycler(List<I> items) {
        // The supplied list is kept by reference, not copied, so changes made through it or
        // through this adapter are seen by both. It must support add, remove and clear for those
        // methods to work.
        mItems = items;
    }

    /**
     * Method for instantiating view holder containing item view.
     *
     * @param parent   Parent view.
     * @param viewType View type.
     * @return Corresponding view holder.
     */
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = getLayoutIdFor(viewType);  // layout id to inflate
        // attachToParent is false because RecyclerView attaches item views itself. The parent is
        // still passed so the layout's own layout params are applied.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);  // inflated view

        return createViewHolder(view, viewType);
    }

    /**
     * Method for updating ViewHolder contents by linking it with changed item in list.
     * Also we can initiate operations when binding was performed
     *
     * @param holder   View holder containing item to update.
     * @param position Position of item to update.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A position past the end of the list is skipped rather than throwing, and the holder
        // keeps whatever it showed before.
        if (mItems.size() > position) {
            updateViewHolder(mItems.get(position), holder, getItemViewType(position), position);
        }
    }

    /**
     * Method for acquiring item count.
     *
     * @return Item count.
     */
    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Informative method for deducing item position in list.
     *
     * @param item Item for which we are finding position.
     * @return Position of item in the list.
     */
    public int getItemPosition(I item) {
        // Matches with equals and returns the first match, or -1 when the item is absent.
        return mItems.indexOf(item);
    }

    /**
     * Method for adding item to list.
     *
     * @param item New item.
     */
    public void add(final I item) {
        // Only the list changes here. add, addAll, removeItem and clear never call a notify
        // method, so the caller must notify the adapter before the view reflects the change.
        mItems.add(item);
    }

    /**
     * Method for adding item at some position.
     *
     * @param index new postition index
     * @param item  the new item
     */
    public void add(int index, final I item) {
        // Throws IndexOutOfBoundsException unless 0 <= index <= size. An index equal to size
        // appends.
        mItems.add(index, item);
    }

    public List<I> getItems() {
        // Returns the live list rather than a copy. Changes made through it reach the adapter with
        // no notification.
        return mItems;
    }

    /**
     * This method will set item list.
     *
     * @param items List of Items
     */
    public void setItems(final Collection<I> items) {
        // A null collection leaves the list empty. Unlike the other mutators, this one redraws
        // everything through notifyDataSetChanged.
        mItems.clear();
        if (items != null) {
            addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * This method will add item list.
     *
     * @param items Collection of Items
     */
    public void addAll(final Collection<I> items) {
        if (items != null) {
            mItems.addAll(items);
        }
    }

    /**
     * Method for removing item from list.
     *
     * @param item Item to remove.
     */
    public void removeItem(final I item) {
        // Removes only the first item equal to the argument. An absent item changes nothing.
        mItems.remove(item);
    }


    /**
     * Deducts item's reference, based on it's position
     *
     * @param position Position to find reference
     * @return Item reference
     */
    public I getItem(int position) {
        // mItems is final but is still null when null was passed to the list constructor.
        if (mItems == null) throw new IllegalStateException("Items are not set yet!");

        if (position < 0 || position >= mItems.size()) {
            throw new IllegalArgumentException("Invalid position!");
        }

        return mItems.get(position);
    }

    /**
     * Clears the list.
     */
    public void clear() {
        mItems.clear();
    }

    /**
     * Abstract method requiring id of layout that we want to inflate.
     *
     * @param viewType View type.
     * @return ID of corresponding layout.
     */
    protected abstract int getLayoutIdFor(int viewType);

    /**
     * Abstract method for instantiating ViewHolder containing item of the list.
     *
     * @param view     Inflated view.
     * @param viewType View type.
     * @return View holder containing view.
     */
    protected abstract VH createViewHolder(View view, int viewType);

    /**
     * Abstract method for updating ViewHolder contents by linking it with corresponding item in list.
     *
     * @param item     Item to update.
     * @param holder   View holder containing item to update.
     * @param viewType View type.
     * @param position Position of supplied item in list.
     */
    protected abstract void updateViewHolder(I item, VH holder, int viewType, int position);
}
