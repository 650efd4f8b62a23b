/*
 * Lets the user enter a VIN and look it up through StolenManager, listing the returned name and
 * value pairs. A search starts from the IME search action or from a tap on the trailing end of the
 * text field. performSearch clears old results, rejects input that is not exactly 17 characters,
 * then shows a loader while the asynchronous check runs. The callback either fills the list or
 * reveals the nothing-found view, and the loader is hidden on completion, on error and on pause.
 */
package com.pelretro.vinreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.activities.BaseFragment;
import com.pelretro.common.adapters.AbstractRecycler;
import com.pelretro.common.adapters.viewholders.KeyValueHolder;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.common.views.ModiLoader;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.managers.StolenManager;
import com.pelretro.vinreader.models.StolenInfo;

import java.io.IOException;

public class CheckVinFragment extends BaseFragment {

    private StolenAdapter mAdapter;
    private ModiLoader mLoader;

    private View mNothingFoundView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_vin, container, false);

        initEditText(view);
        mLoader = view.findViewById(R.id.loadingIndicator);

        mNothingFoundView = view.findViewById(R.id.nothing_found);
        // Hidden until a search comes back empty.
        mNothingFoundView.setVisibility(View.GONE);

        mAdapter = new CheckVinFragment.StolenAdapter();

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the loader whenever the fragment pauses, even if a lookup is still running.
        mLoader.hideLoader();
    }

    private void performSearch(String vin) {
        // Results are cleared before validation, so an invalid VIN also leaves the list empty.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        mNothingFoundView.setVisibility(View.GONE);

        // Only the length is checked; a 16-character entry shows a toast and sends no request.
        if (vin.length() != 17) {
            Toast.makeText(getContext(), getString(R.string.invalid_vin), Toast.LENGTH_SHORT).show();
            return;
        }

        mLoader.showLoader();

        // The keyboard is hidden only when a request is actually sent.
        UtilsKt.Companion.hideKeyboard(getActivity());

        StolenManager.sharedManager().checkVin(vin, new StolenManager.StolenInfoCallback() {
            @Override
            public void finished(StolenInfo info) {

                // Exceptions while updating the views in this callback are caught and ignored.
                try {
                    // A null result and a result with no tuples both count as nothing found.
                    if (info == null || info.getInfoTuples().isEmpty()) {
                        mNothingFoundView.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), getString(R.string.alert_title_no_results_found), Toast.LENGTH_SHORT).show();
                    } else {
                        mAdapter.setItems(info.getInfoTuples());
                    }
                    mLoader.hideLoader();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void error(IOException e) {
                // On an IO error only the loader is hidden; the list stays empty and no message is
                // shown.
                mLoader.hideLoader();
            }
        });
    }

    /**
     * Binds each tuple's name and value to the two labels of a key-value row.
     */
    private static class StolenAdapter extends AbstractRecycler<StolenInfo.Tuple, KeyValueHolder> {

        @Override
        protected KeyValueHolder createViewHolder(View root, int viewType) {
            return new KeyValueHolder(root);
        }

        @Override
        protected void updateViewHolder(StolenInfo.Tuple tuple, KeyValueHolder holder, int viewType, int position) {
            holder.firstLabel.setText(tuple.name);
            holder.secondLabel.setText(tuple.value);
        }

        @Override
        protected int getLayoutIdFor(int viewType) {
            return R.layout.list_item;
        }
    }

    private void initEditText(View view) {
        // Width of the tappable search area at the field's end, computed from 25 dp.
        final float drawableWidth = UtilsKt.Companion.convertDpToPixel(getContext(), 25);

        final EditText editText = view.findViewById(R.id.edittext);

        // Touches on the trailing end area (the search icon) trigger a search
        editText.setOnTouchListener((v, event) -> {
            boolean handled = false;
            if (v instanceof EditText) {
                // Hit area runs from the content's end edge back by drawableWidth, e.g. width 1000,
                // paddingEnd 40, drawableWidth 50 gives x from 910 to the edge.
                if (event.getX() >= (v.getWidth() - v.getPaddingEnd() - drawableWidth)) {
                    // Only the release starts a search, but every touch inside the area is
                    // consumed, so the field does not handle it itself.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        performSearch(editText.getText().toString());
                    }
                    handled = true;
                }
            }
            // Touches outside the area return false and reach the EditText as usual.
            return handled;
        });

        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Other editor actions return false and keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(editText.getText().toString());
                return true;
            }
            return false;
        });
    }
}
