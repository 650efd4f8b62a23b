/*
 * Looks up a typed VIN for stolen-vehicle information and shows the result as a list of name and
 * value rows. A search starts when the user taps the icon zone at the end of the text field or
 * presses the keyboard's search action. performSearch clears old results, rejects any input that
 * is not 17 characters long, shows the loader, hides the keyboard and calls
 * StolenManager.checkVin. The callback then either fills the adapter or shows the nothing-found
 * view with a toast, and it hides the loader in both cases. The loader is also hidden when the
 * fragment pauses.
 */
package com.pelretro.vinreader.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.util.Objects;

public class CheckVinFragment extends BaseFragment {

  private StolenAdapter mAdapter;
  private ModiLoader mLoader;
  private View mNothingFoundView;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_check_vin, container, false);

    initEditText(view);

    mLoader = view.findViewById(R.id.loadingIndicator);
    mNothingFoundView = view.findViewById(R.id.nothing_found);
    // Stays hidden until a search comes back empty.
    mNothingFoundView.setVisibility(View.GONE);

    mAdapter = new StolenAdapter();
    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(mAdapter);

    return view;
  }

  /**
   * Each StolenInfo tuple becomes one row, with its name in the first label and its value in the
   * second.
   */
  private static class StolenAdapter extends AbstractRecycler<StolenInfo.Tuple, KeyValueHolder> {

    @Override
    protected int getLayoutIdFor(int viewType) {
      return R.layout.list_item;
    }

    @Override
    protected KeyValueHolder createViewHolder(View root, int viewType) {
      return new KeyValueHolder(root);
    }

    @Override
    protected void updateViewHolder(StolenInfo.Tuple tuple, KeyValueHolder holder, int viewType, int position) {
      holder.firstLabel.setText(tuple.name);
      holder.secondLabel.setText(tuple.value);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Keeps the loader from staying visible if the user leaves in the middle of a search.
    mLoader.hideLoader();
  }

  private void performSearch(String vin) {

    // Results are cleared before validation, so even rejected input wipes the previous list.
    mAdapter.clear();
    mAdapter.notifyDataSetChanged();

    mNothingFoundView.setVisibility(View.GONE);

    // Only the length is checked. For example, a 16-character entry shows a toast and sends no
    // request, while any 17 characters are sent as they are.
    if (vin.length() != 17) {
      Toast.makeText(getContext(), getString(R.string.invalid_vin), Toast.LENGTH_SHORT).show();
      return;
    }

    mLoader.showLoader();
    UtilsKt.Companion.hideKeyboard(getActivity());
    StolenManager.sharedManager().checkVin(vin, new StolenManager.StolenInfoCallback() {
      @Override
      public void finished(StolenInfo stolenInfo) {
        // Any exception here is swallowed, including getString failing once the fragment is no
        // longer attached. In that case this path does not hide the loader.
        try {
          // A null result and a result with no tuples are both treated as no match.
          if (stolenInfo == null || stolenInfo.getInfoTuples().size() == 0) {
            mNothingFoundView.setVisibility(View.VISIBLE);
            Toast.makeText(getContext(), getString(R.string.alert_title_no_results_found), Toast.LENGTH_SHORT).show();
          } else {

            mAdapter.setItems(stolenInfo.getInfoTuples());
          }

          mLoader.hideLoader();
        } catch (Exception ignored) {

        }
      }

      @Override
      public void error(IOException e) {
        // A network error only hides the loader; the user sees no message.
        mLoader.hideLoader();
      }
    });
  }

  private void initEditText(View view) {
    // Width of the tappable icon zone: 25dp converted to pixels once.
    final float drawableWidth = UtilsKt.Companion.convertDpToPixel(Objects.requireNonNull(getContext()), 25);
    final EditText edittext = view.findViewById(R.id.edittext);
    edittext.setOnTouchListener((v, event) -> {
      if (v instanceof EditText) {
        // A touch counts as hitting the icon when it lands within drawableWidth of the end
        // padding. For example, width 1000, paddingEnd 20 and drawableWidth 75 give x ≥ 905.
        if (event.getX() >= (v.getWidth() - v.getPaddingEnd() - drawableWidth)) {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            final String vin = edittext.getText().toString();
            performSearch(vin);
          }
          // Every event in the icon zone is consumed so the field does not handle it, and the
          // search fires only on ACTION_UP.
          return true;
        }
      }
      return false;
    });

    edittext.setOnEditorActionListener((v, actionId, event) -> {
      // Only the keyboard's search action starts a lookup; other actions fall through to the
      // default handling.
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        final String vin = edittext.getText().toString();
        performSearch(vin);
        return true;
      }
      return false;
    });
  }
}
