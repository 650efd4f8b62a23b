/*
 * Shows brand thumbnails in a three-column grid, car brands first and then heavy brands, under two
 * section headers, and starts a scan for the brand the user taps. onResume stores the shared
 * Bluetooth manager in mBluetoothManager. It writes a status line into a label that belongs to the
 * host activity, and it dims the grid to half opacity when no device is connected. The Bluetooth
 * callbacks dim the grid or restore it on the main thread. A tap is ignored unless a device is
 * connected and the brand has a nonzero image; otherwise it drops the manager's clients, checks
 * for updates, and either hands off to MainActivity's update flow or logs the choice and opens
 * ScanActivity. The click listener reads mBluetoothManager, which only onResume assigns.
 */
package com.pelretro.vinreader.activities;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.pelretro.vinreader.util.FbaseAnalitycsEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.parceler.Parcels;

public class BrandsFragment extends BaseFragment {

  private TextView mStatusLabel;
  private BluetoothManager mBluetoothManager;
  private RecyclerView recyclerView;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_brands, container, false);
    // The status label is looked up in the host activity's layout, not in this fragment's view, so
    // this throws if the fragment has no activity yet.
    mStatusLabel = Objects.requireNonNull(getActivity()).findViewById(R.id.status_label);

    BrandsFragment.BrandsAdapter brandsAdapter = new BrandsFragment.BrandsAdapter();
    // The order matters: the heavy section header is placed at index carBrands.size(). With 20 car
    // brands, for example, heavy brands start at adapter position 20.
    brandsAdapter.addAll(VinReaderUtils.carBrands);
    brandsAdapter.addAll(VinReaderUtils.heavyBrands);
    brandsAdapter.notifyDataSetChanged();

    recyclerView = view.findViewById(R.id.recycler_view);
    int spanCount = 3; // 3 columns
    int orientation = GridLayoutManager.VERTICAL;
    boolean reverseLayout = false;
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount, orientation, reverseLayout));

    List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();

    // Each section is a start position in the brand adapter plus a header title; the car section
    // starts at 0.
    sections.add(new SectionedGridRecyclerViewAdapter.Section(0,this.getString(R.string.cars)));
    sections.add(new SectionedGridRecyclerViewAdapter.Section(VinReaderUtils.carBrands.size(),this.getString(R.string.heavy)));

    //Add your adapter to the sectionAdapter
    SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
    // The sectioned adapter wraps brandsAdapter and inserts header rows using the item_section
    // layout, with the title in its text view.
    SectionedGridRecyclerViewAdapter sectionedAdapter = new
            SectionedGridRecyclerViewAdapter(getActivity(),recyclerView,R.layout.item_section,R.id.text, brandsAdapter);
    // The array passed to toArray is presized to the list length, so toArray fills it and returns
    // it.
    sectionedAdapter.setSections(sections.toArray(dummy));

    //Apply this adapter to the RecyclerView
    recyclerView .setAdapter(sectionedAdapter);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    mBluetoothManager = BluetoothManager.sharedManager();
    if (mBluetoothManager.isConnected()) {
      String name = mBluetoothManager.getBluetoothDevice().getName();
      setStatus(getString(R.string.status_connected_to, name != null ? name : ""));
      // Full opacity marks the grid as usable; taps are still checked against the live connection
      // in the click listener.
      recyclerView.setAlpha(1f);
    } else {
      // When not connected, the name of the last saved device is read from the "VinReader"
      // preferences. The empty default means no device has been saved, and the prompt asks the
      // user to pick one.
      SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("VinReader", Context.MODE_PRIVATE);
      String name = sharedPreferences.getString(Constants.PREFS_BT_DEVICE_NAME,"");
      if(!name.isEmpty()){
        setStatus(getString(R.string.status_searching_for, name));
      }
      else {
        setStatus(getString(R.string.please_select_a_device));
      }
      // Half opacity only dims the grid; it does not block taps, which the listener rejects on its
      // own.
      recyclerView.setAlpha(0.5f);
    }
  }

  @Override
  public void btErrorEncountered(String message) {
    super.btErrorEncountered(message);

    UtilsKt.Companion.runOnMainThread(() -> {
      // The check runs when the posted block executes, so a fragment that was detached, or whose
      // views were never created, is left alone.
      if (isDetached() || mStatusLabel == null || recyclerView == null) return null;

      recyclerView.setAlpha(0.5f);
      return null;
    });
  }

  /**
   * Requires onCreateView to have set mStatusLabel and the fragment to have a context; otherwise
   * this throws.
   */
  private void setStatus(String status) {
    mStatusLabel.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.colorAccent));
    mStatusLabel.setText(status);
  }

  @Override
  public void btWriteIsPermitted() {
    super.btWriteIsPermitted();
    UtilsKt.Companion.runOnMainThread(() -> {
      try {
        if (isDetached() || mStatusLabel == null || recyclerView == null)
          return null;

        BluetoothDevice bluetoothDevice = BluetoothManager.sharedManager().getBluetoothDevice();
        // A missing device and a device with no name both end up as an empty string in the status
        // text.
        String deviceName = bluetoothDevice != null ? bluetoothDevice.getName() : "";
        deviceName = deviceName != null ? deviceName : "";
        if (mStatusLabel != null && recyclerView != null) {
          setStatus(getString(R.string.status_connected_to, deviceName));
          recyclerView.setAlpha(1f);
        }
        // A 100 ms vibration marks the connection. Any exception in this block, such as a missing
        // activity, is swallowed so the callback never throws.
        Vibrator v = (Vibrator) Objects.requireNonNull(getActivity()).getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.vibrate(100);
      } catch (Exception ignored) {}
      return null;
    });
  }

  /**
   * Keeps the root view so a click listener can be attached, and the image view so the thumbnail
   * can be set.
   */
  private static class CarBrandHolder extends RecyclerView.ViewHolder {

    private final ImageView image;
    private final View root;

    CarBrandHolder(View root) {
      super(root);
      this.root = root;
      image = root.findViewById(R.id.image);
    }
  }

  private class BrandsAdapter extends AbstractRecycler<CarBrand, CarBrandHolder> {

    @Override
    protected CarBrandHolder createViewHolder(View root, int viewType) {
      return new CarBrandHolder(root);
    }

    @Override
    protected void updateViewHolder(CarBrand carBrand, CarBrandHolder holder, int viewType, int position) {
      // The listener is rebound on every bind because holders are recycled, and each listener
      // captures the brand now shown in this holder.
      holder.root.setOnClickListener(onClickListener(carBrand, position));
      holder.image.setImageResource(carBrand.imageResource);
    }

    private View.OnClickListener onClickListener(final CarBrand carBrand, final int position) {
      return v -> {

        // Taps are ignored while disconnected and for brands whose image resource is 0.
        if (!mBluetoothManager.isConnected() || carBrand.imageResource == 0)
          return;

        // All manager clients are removed before the update check and before ScanActivity starts.
        BluetoothManager.sharedManager().removeAllClients();

        // The callback gets two flags, and either one being true sends the user to the update flow
        // instead of scanning.
        BluetoothManager.sharedManager().checkForUpdates((appNeedsUpdate, hwNeedsUpdate) -> {
          if(appNeedsUpdate || hwNeedsUpdate){
            ((MainActivity)getActivity()).update(appNeedsUpdate, hwNeedsUpdate);
          } else {
            FbaseAnalitycsEvents.selectBrand(carBrand.name);
            Intent intent = new Intent(getActivity(), ScanActivity.class);
            // The brand is passed through Parceler's wrap, under ScanActivity's BRAND_NUM key.
            intent.putExtra(ScanActivity.BRAND_NUM, Parcels.wrap(carBrand));
            startActivity(intent);
          }
        });
      };
    }

    @Override
    protected int getLayoutIdFor(int viewType) {
      // Every brand cell uses the same square thumbnail layout, whatever the view type.
      return R.layout.square_thumbnail_item;
    }
  }
}
