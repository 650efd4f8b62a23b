/*
 * Shows StolenInfo.Tuple name and value pairs in a ListView. getView reuses the recycled row or
 * inflates the given layout, then fills the first label with the name and the second with the
 * value.
 */
package com.pelretro.vinreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.pelretro.common.adapters.viewholders.KeyValueHolder;
import com.pelretro.vinreader.models.StolenInfo;

import java.util.ArrayList;

/**
 * Name / value rows of a stolen-vehicle answer, for a ListView.
 */
public class StolenInfoAdapter extends ArrayAdapter<StolenInfo.Tuple> {

    private final int mResource;

    public StolenInfoAdapter(Context context, int resource, ArrayList<StolenInfo.Tuple> tuples) {
        super(context, resource, tuples);
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflated without attaching because the ListView adds the returned row itself.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        // A new holder is made on every call, so the label lookups run again for recycled rows
        // too.
        KeyValueHolder holder = new KeyValueHolder(view);
        StolenInfo.Tuple tuple = getItem(position);
        holder.firstLabel.setText(tuple.name);
        holder.secondLabel.setText(tuple.value);
        return view;
    }
}
