/*
 * Shows a tappable grid of vehicle brands and reflects the shared Bluetooth connection in a status
 * label owned by the host activity. onCreateView fills one adapter with car brands followed by
 * heavy brands and wraps it in a sectioned grid adapter with a header before each group. onResume
 * and the Bluetooth callbacks dim or restore the grid and rewrite the status text. Tapping a brand
 * while connected runs an update check first, then either hands off to the host's update flow or
 * opens ScanActivity with that brand.
 */
package com.pelretro.vinreader.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.activities.BaseFragment;
import com.pelretro.common.adapters.AbstractRecycler;
import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.models.CarBrand;
import com.pelretro.common.util.Constants;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.common.util.VinReaderUtils;
import com.pelretro.common.views.SectionedGridRecyclerViewAdapter;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.activities.MainActivity;
import com.pelretro.vinreader.activities.ScanActivity;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class BrandsFragment extends BaseFragment {

    /**
     * Assigned in onResume and read by the click listeners, so a tap relies on onResume having
     * run.
     */
    private BluetoothManager mBluetoothManager;

    private TextView mStatusLabel;

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brands, container, false);

        // The status label lives in the host activity's layout, not in this fragment's view.
        mStatusLabel = this.getActivity().findViewById(R.id.status_label);

        BrandsFragment.BrandsAdapter brandsAdapter = new BrandsFragment.BrandsAdapter();
        // Order matters: car brands fill positions 0 to carBrands.size()-1 and heavy brands
        // follow, which the section offsets below depend on.
        brandsAdapter.addAll(VinReaderUtils.carBrands);
        brandsAdapter.addAll(VinReaderUtils.heavyBrands);
        brandsAdapter.notifyDataSetChanged();

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false));

        final List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        sections.add(new SectionedGridRecyclerViewAdapter.Section(0, this.getString(R.string.cars)));
        // The heavy header sits at the first heavy position, e.g. with 12 car brands it goes
        // before item 12.
        sections.add(new SectionedGridRecyclerViewAdapter.Section(VinReaderUtils.carBrands.size(), this.getString(R.string.heavy)));

        // Empty array of the right size, passed to toArray to get a typed Section array.
        SectionedGridRecyclerViewAdapter.Section[] dummyBrands = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        SectionedGridRecyclerViewAdapter sectionedAdapter = new SectionedGridRecyclerViewAdapter(getActivity(), recyclerView, R.layout.item_section, R.id.text, brandsAdapter);
        sectionedAdapter.setSections(sections.toArray(dummyBrands));

        recyclerView.setAdapter(sectionedAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.mBluetoothManager = BluetoothManager.sharedManager();

        if (this.mBluetoothManager.isConnected()) {
            // Falls back to an empty name when there is no device or it reports no name.
            setStatus(getString(R.string.status_connected_to, this.mBluetoothManager.getBluetoothDevice() != null && this.mBluetoothManager.getBluetoothDevice().getName() != null ? this.mBluetoothManager.getBluetoothDevice().getName() : ""));
            recyclerView.setAlpha(1.0f);
        } else {
            // Not connected: the status names the last saved device if one is stored, otherwise
            // asks the user to pick one.
            SharedPreferences prefs = getActivity().getSharedPreferences("VinReader", Context.MODE_PRIVATE);
            String btDeviceName = prefs.getString(Constants.PREFS_BT_DEVICE_NAME, "");
            if (!btDeviceName.isEmpty()) {
                setStatus(getString(R.string.status_searching_for, btDeviceName));
            } else {
                setStatus(getString(R.string.please_select_a_device));
            }

            // Half alpha only dims the grid; taps still reach the click listener, which checks the
            // connection itself.
            recyclerView.setAlpha(0.5f);
        }
    }

    @Override
    public void btErrorEncountered(String connectionStatus) {
        super.btErrorEncountered(connectionStatus);
        // The UI work is posted to the main thread; the null checks cover a call that arrives
        // before onCreateView has set the views.
        UtilsKt.Companion.runOnMainThread(() -> {
            if (!BrandsFragment.this.isDetached() && mStatusLabel != null && recyclerView != null) {
                recyclerView.setAlpha(0.5f);
            }
            return null;
        });
    }

    private void setStatus(String status) {
        mStatusLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        mStatusLabel.setText(status);
    }

    /**
     * Marks the connection as ready: connected status with the device name, full grid opacity and
     * a 100 ms vibration, all on the main thread.
     */
    @Override
    public void btWriteIsPermitted() {
        super.btWriteIsPermitted();

        UtilsKt.Companion.runOnMainThread(() -> {
            // Any exception thrown inside leaves the status and grid as they were.
            try {
                if (!BrandsFragment.this.isDetached() && mStatusLabel != null && recyclerView != null) {
                    BluetoothDevice device = BluetoothManager.sharedManager().getBluetoothDevice();
                    String deviceName = device == null || device.getName() == null ? "" : device.getName();
                    if (mStatusLabel != null && recyclerView != null) {
                        setStatus(getString(R.string.status_connected_to, deviceName));
                        recyclerView.setAlpha(1);
                    }
                    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(100);
                    }
                }
            } catch (Exception e) {
            }
            return null;
        });
    }

    private static class CarBrandHolder extends RecyclerView.ViewHolder {
        private final View root;
        private final ImageView image;

        CarBrandHolder(View root) {
            super(root);
            this.root = root;
            this.image = root.findViewById(R.id.image);
        }
    }

    /**
     * Non-static so its listeners can reach mBluetoothManager and start activities from this
     * fragment.
     */
    private class BrandsAdapter extends AbstractRecycler<CarBrand, BrandsFragment.CarBrandHolder> {

        @Override
        protected BrandsFragment.CarBrandHolder createViewHolder(View root, int viewType) {
            return new BrandsFragment.CarBrandHolder(root);
        }

        @Override
        protected void updateViewHolder(CarBrand brand, BrandsFragment.CarBrandHolder holder, int viewType, int position) {
            // A new listener is set on every bind, so a recycled holder always acts on the brand
            // it currently shows.
            holder.root.setOnClickListener(this.onClickListener(brand, position));
            holder.image.setImageResource(brand.imageResource);
        }

        private View.OnClickListener onClickListener(CarBrand brand, int position) {
            return view -> {
                // Brands without an image resource ignore taps.
                if (brand.imageResource == 0) {
                    return;
                }

                if (!mBluetoothManager.isConnected()) {
                    Toast.makeText(BrandsFragment.this.getContext(), "Bluetooth device disconnected", Toast.LENGTH_SHORT).show();
                    BluetoothManager.sharedManager().disconnect();
                } else {
                    // Clients are removed before the update check starts.
                    BluetoothManager.sharedManager().removeAllClients();
                    BluetoothManager.sharedManager().checkForUpdates((appNeedsUpdate, hwNeedsUpdate) -> {
                        // A pending app or hardware update takes precedence over scanning; the
                        // cast requires the host to be MainActivity.
                        if (appNeedsUpdate || hwNeedsUpdate) {
                            ((MainActivity) BrandsFragment.this.getActivity()).update(appNeedsUpdate, hwNeedsUpdate);
                        } else {
                            Intent intent = new Intent(BrandsFragment.this.getActivity(), ScanActivity.class);

                            // The brand travels to ScanActivity as a Parceler wrapper.
                            intent.putExtra(ScanActivity.BRAND_NUM, Parcels.wrap(brand));
                            BrandsFragment.this.startActivity(intent);
                        }
                    });
                }
            };
        }

        @Override
        protected int getLayoutIdFor(int viewType) {
            // Every view type uses the same square thumbnail layout.
            return R.layout.square_thumbnail_item;
        }
    }
}
