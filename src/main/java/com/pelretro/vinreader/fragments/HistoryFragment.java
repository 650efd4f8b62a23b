/*
 * Shows the saved VinSession records in a list grouped under Today, This week and Older headers,
 * and lets the user select records and then delete them, share their reports or save the reports
 * to a chosen folder. refreshData loads the records into the adapter, rebuilds the section headers
 * from date counts and then updates the selection bar, and it runs on view creation, on resume and
 * after a delete. Selection is kept only in each record's isSelected flag; getSelected rebuilds
 * the chosen list by scanning the adapter whenever it is needed. Saving takes two steps:
 * downloadFile stores the chosen report types in selectedTypes and opens a folder picker, and the
 * picker's callback then generates and writes the files.
 */
package com.pelretro.vinreader.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.activities.BaseFragment;
import com.pelretro.common.adapters.AbstractRecycler;
import com.pelretro.common.kt.dialogs.DownloadAlertDialog;
import com.pelretro.common.util.Constants;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.common.views.SectionedGridRecyclerViewAdapter;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.activities.HistoryDetailsActivity;
import com.pelretro.vinreader.models.VinSession;
import com.pelretro.vinreader.util.UtilsVin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseFragment implements SectionedGridRecyclerViewAdapter.OnHeaderCallback {

    private static final String TAG = "LogsActivity";

    /**
     * Holds the records in display order; the section positions below are indexes into this
     * adapter.
     */
    private LogsAdapterV2 mAdapter;

    /**
     * Wraps mAdapter and inserts a header row at each section's firstPosition.
     */
    private SectionedGridRecyclerViewAdapter sectionedAdapter;
    /**
     * Rebuilt by addSections on every refresh, in ascending firstPosition order, which
     * getFirstLastIndexInSection relies on to find where a section ends.
     */
    private List<SectionedGridRecyclerViewAdapter.Section> sections;

    private LinearLayout selectView;
    private TextView selectedCountTv;

    /**
     * Mirrors whether any record is selected; the row click listener reads it to choose between
     * toggling a row and opening its details.
     */
    public boolean isInSelectMode = false;

    /**
     * Report types kept between launching the folder picker and its callback; null means no save
     * is pending.
     */
    private List<DownloadAlertDialog.DownloadTypes> selectedTypes;

    /**
     * One listener serves all three buttons in the selection bar and dispatches on the view id.
     */
    private final View.OnClickListener onSelectViewClickListener = v -> {
        switch (v.getId()) {
            case R.id.deselect_btn:
                deselectAll();
                break;
            case R.id.delete_selected_btn:
                onDeleteSelected();
                break;
            case R.id.download_selected_btn:
                onDownloadSelected();
                break;
            default:
                break;
        }
    };

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created, not later in a click handler.
     */
    private ActivityResultLauncher<Intent> result = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Nothing is written unless the picker answers RESULT_OK and the result
                    // carries a folder Uri.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            Uri path = result.getData().getData();

                            if (selectedTypes == null) {
                                return;
                            }

                            // Selection is read again here, when the picker returns, so it
                            // reflects the flags at that moment rather than when the dialog was
                            // shown.
                            List<VinSession> selected = getSelected();

                            // Session-major order: every chosen type is produced for one session
                            // before moving on to the next, giving sessions × types files in
                            // total.
                            for(int i = 0; i < selected.size(); i ++) {
                                for(DownloadAlertDialog.DownloadTypes type : selectedTypes) {
                                    File file;
                                    switch (type) {
                                        case PDF:
                                            file = UtilsVin.generatePDF(getActivity(), selected.get(i));
                                            break;
                                        case HTML:
                                            file = UtilsVin.generateHtml(getActivity(), selected.get(i));
                                            break;
                                        case CSV:
                                            file = UtilsVin.generateCsv(getActivity(), selected.get(i));
                                            break;
                                        default:
                                            // Any constant other than the three handled ones ends
                                            // the loop with an error, so a new download type needs
                                            // its own case here and in shareFile.
                                            throw new IncompatibleClassChangeError();
                                    }

                                    // A null file or a detached fragment stops the whole loop, so
                                    // any files after this point are not written and selectedTypes
                                    // keeps its value.
                                    if (file == null || getContext() == null) {
                                        return;
                                    }

                                    UtilsVin.saveFileToDir(getContext(), file, path);
                                }
                            }


                            // Cleared only after a full run so a later picker result cannot reuse
                            // old types.
                            selectedTypes = null;
                        }

                    }
                }

            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Finds the selection bar and its count label here; showSelectionViewIfNeeded does nothing
        // until selectedCountTv is set.
        View baseView = inflater.inflate(R.layout.fragment_logs, container, false);
        selectView = baseView.findViewById(R.id.container_selection);
        selectedCountTv = selectView.findViewById(R.id.selected_count_tv);

        ImageView deselectBtn = selectView.findViewById(R.id.deselect_btn);
        ImageView deleteBtn = selectView.findViewById(R.id.delete_selected_btn);
        ImageView downloadBtn = selectView.findViewById(R.id.download_selected_btn);

        deselectBtn.setOnClickListener(onSelectViewClickListener);
        deleteBtn.setOnClickListener(onSelectViewClickListener);
        downloadBtn.setOnClickListener(onSelectViewClickListener);

        mAdapter = new LogsAdapterV2();
        RecyclerView recyclerView = baseView.findViewById(R.id.recycler_view);
        // A grid with one column acts as a plain vertical list, presumably in the form the
        // sectioned adapter expects.
        GridLayoutManager lm = new GridLayoutManager(getContext(), 1, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);

        // Starts with no headers; refreshData below fills in the real sections once items are
        // loaded.
        sections = new ArrayList<>();
        // toArray needs an array of the right type; sizing it to the list lets the list fill it in
        // place.
        SectionedGridRecyclerViewAdapter.Section dummy[] = new SectionedGridRecyclerViewAdapter.Section[sections.size()];

        sectionedAdapter = new SectionedGridRecyclerViewAdapter(getActivity(), recyclerView,
                R.layout.item_section, R.id.text, mAdapter);
        sectionedAdapter.setSections(sections.toArray(dummy));
        sectionedAdapter.onHeaderCallback = this;

        recyclerView.setAdapter(sectionedAdapter);

        refreshData();

        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the fragment so edits made in the details screen or in
        // settings show up.
        refreshData();
    }

    @Override
    public void refreshData() {
            // mAdapter is null until onCreateView runs; addSections then returns early, and the
            // selection update returns early because the count label is also unset.
            if (mAdapter != null) {
                List<VinSession> logs = new ArrayList<>();
                try {
                    // The section math relies on newest-first order, which the DATE DESC ordering
                    // argument provides, so that today's records come first, then the rest of this
                    // week, then older ones.
                    logs = VinSession.find( VinSession.class, null, null, null, "DATE DESC", null);
                    // The preference is stored as a string and defaults to "true"; only an
                    // explicit false hides sessions whose vinResults list is empty.
                    if (!Boolean.parseBoolean(UtilsKt.Companion.getPrefs(getContext(), Constants.PREFS_SHOW_ZERO_MODULES, "true"))) {
                        List<VinSession> itemsToKeep = new ArrayList<>();
                        for (VinSession item : logs) {
                            if (!item.vinResults().isEmpty()) {
                                itemsToKeep.add(item);
                            }

                        }
                        logs.clear();
                        logs.addAll(itemsToKeep);
                    }
                } catch (Exception e) {
                    // On a load failure the error is printed, and the list keeps whatever it held
                    // when the exception was thrown.
                    e.printStackTrace();
                }

                mAdapter.clear();
                mAdapter.addAll(logs);

            }
            addSections();
            showSelectionViewIfNeeded();
    }

    /**
     * Captures the selection when the button is pressed; the dialog deletes that list only after
     * the user confirms.
     */
    private void onDeleteSelected() {
        List<VinSession> selected = getSelected();
        if(selected.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
                .setTitle(R.string.alert_title_delete_logs_selected)
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteSelected(selected))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void deleteSelected(List<VinSession> items) {
        for(int i = 0; i < items.size(); i++) {
            // Each record is removed from storage one by one, then the refresh rebuilds the list,
            // the sections and the selection bar.
            items.get(i).delete();
        }
        refreshData();
    }

    /**
     * Scans every loaded item, so the result matches the adapter's current contents; returns 0
     * before the view exists.
     */
    private int getTodayCount() {
        if (mAdapter == null) {
            return 0;
        }

        int count = 0;
        List<VinSession> it = mAdapter.getItems();

        for (VinSession log : it) {
            if (DateUtils.isToday(log.date.getTime())) {
                count++;
            }
        }

        return count;
    }

    private int getThisWeekCount() {
        if (mAdapter == null) {
            return 0;
        }

        int count = 0;
        List<VinSession> it = mAdapter.getItems();

        for (VinSession log : it) {
            if(UtilsKt.Companion.isDateInCurrentWeek(log.date)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Turns the two date counts into header start positions. Example with 10 items, 2 from today
     * and 5 from this week: Today starts at 0, This week at 2 and Older at 5. This week is skipped
     * when all of the week's items are from today, and Older is skipped when every item is from
     * this week. The first two counts come from sorted data, so today's items are assumed to fall
     * inside this week.
     */
    private void addSections() {
        if (mAdapter == null) {
            return;
        }

        final int todayCount = getTodayCount();
        final int thisWeekCount = getThisWeekCount();

        sections.clear();

        if (todayCount > 0) {
            sections.add(new SectionedGridRecyclerViewAdapter.Section(0, getString(R.string.today)));
        }
        if (thisWeekCount > 0) {
            final int thisWeekExcludingToday = thisWeekCount - todayCount;
            if (thisWeekExcludingToday != 0) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(todayCount, getString(R.string.this_week)));
            }
        }
        // Items beyond the week count are older; the header goes right after the last item from
        // this week.
        if (mAdapter.getItemCount() > thisWeekCount) {
            sections.add(new SectionedGridRecyclerViewAdapter.Section(thisWeekCount, getString(R.string.older)));
        }

        SectionedGridRecyclerViewAdapter.Section dummy[] = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        // Headers shift every row index, so the whole list is redrawn rather than single items.
        sectionedAdapter.setSections(sections.toArray(dummy));
        sectionedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHeaderPressed(SectionedGridRecyclerViewAdapter.Section section, int relativeSectionPosition, Object sectionHeaderView) {
        selectSection(section);
    }

    @Override
    public void onHeaderLongPressed(SectionedGridRecyclerViewAdapter.Section section, int relativeSectionPosition, Object sectionHeaderView) {
        selectSection(section);
    }

    /**
     * Returns an inclusive index range: a section ends one item before the next section starts, or
     * at the last item. With sections at 0, 2 and 5 over 10 items, the section at 2 gives (2, 4)
     * and the one at 5 gives (5, 9).
     */
    private Pair<Integer, Integer> getFirstLastIndexInSection(SectionedGridRecyclerViewAdapter.Section section) {
        int index = sections.indexOf(section);
        int from = section.firstPosition;
        int to;

        if (index + 1 < sections.size()) {
            to = sections.get(index + 1).firstPosition;
        } else {
            to = mAdapter.getItemCount();
        }

        to --;

        return new Pair<>(from, to);
    }

    /**
     * Flips one flag and redraws the whole list so the row's highlight updates.
     */
    private void selectItem(VinSession item) {
        item.isSelected = !item.isSelected;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a fresh list on every call, never null, in adapter order; it is empty before the view
     * exists.
     */
    private List<VinSession> getSelected() {
        List<VinSession> selected = new ArrayList<>();
        if (mAdapter == null) {
            return selected;
        }

        for(int i = 0; i < mAdapter.getItemCount(); i ++) {
            VinSession item = mAdapter.getItem(i);
            if (item.isSelected) {
                selected.add(item);
            }
        }

        return selected;
    }

    /**
     * Chooses what a header tap does: if nothing in the section is selected, it selects all of it;
     * if everything is selected, it clears all of it; a partial selection goes by majority.
     * Example: range 5..9 (five items) gives |5 − 9| / 2 = 2, so 2 or more selected rows select
     * all and a single selected row clears all.
     */
    private void selectSection(SectionedGridRecyclerViewAdapter.Section section) {
        Pair<Integer, Integer> firstLast = getFirstLastIndexInSection(section);

        int selectedInSection = 0;
        for(int i = firstLast.first; i <= firstLast.second; i ++) {
            if (mAdapter.getItem(i).isSelected) {
                selectedInSection++;
            }
        }

        if (selectedInSection == 0) {
            editWholeSection(section, true);
        } else if (selectedInSection == Math.abs(firstLast.second - firstLast.first + 1)) {
            editWholeSection(section, false);
        } else {
            editWholeSection(section, selectedInSection >= Math.round(Math.abs(firstLast.first - firstLast.second) / 2f));
        }

        // Selecting a section can start or end select mode, so the bar and the flag are updated
        // afterwards.
        showSelectionViewIfNeeded();
    }

    private void editWholeSection(SectionedGridRecyclerViewAdapter.Section section, boolean select) {
        Pair<Integer, Integer> firstLast = getFirstLastIndexInSection(section);

        for(int i = firstLast.first; i <= firstLast.second; i ++) {
            VinSession item = mAdapter.getItem(i);
            item.isSelected = select;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the flags section by section through their index ranges, then hides the bar.
     */
    public void deselectAll() {
        for (int i = 0; i < sections.size(); i ++) {
            editWholeSection(sections.get(i), false);
        }
        showSelectionViewIfNeeded();
    }

    private void showSelectionViewIfNeeded() {
        if (selectedCountTv == null) {
            return;
        }
        if (getSelected() == null) {
            return;
        }
        String countStr = String.valueOf(getSelected().size());

        if (countStr == null) {
            return;
        }

        // Also used as the single point that sets isInSelectMode, so row clicks stay in step with
        // the bar.
        selectedCountTv.setText(countStr);
        boolean shouldBeInSelectMode = !getSelected().isEmpty();
        isInSelectMode = shouldBeInSelectMode;
        if (shouldBeInSelectMode) {
            animateShow();
        } else {
            animateHide();
        }
    }

    /**
     * Skips when the bar is already visible (nonzero alpha and not GONE), so repeated selections
     * do not restart the animation.
     */
    private void animateShow() {
        if (selectView.getAlpha() != 0 && selectView.getVisibility() != View.GONE) {
            return;
        }
        selectView.setVisibility(View.VISIBLE);

        // Grows from the bar's current measured height to 55 dp while fading alpha from 0 to 1
        // over 200 ms.
        int targetHeight = (int) UtilsKt.Companion.convertDpToPixel(getContext(), 55);
        ValueAnimator anim = ValueAnimator.ofInt(selectView.getMeasuredHeight(), targetHeight);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = selectView.getLayoutParams();
            layoutParams.height = val;
            selectView.setLayoutParams(layoutParams);
            selectView.setAlpha(valueAnimator.getAnimatedFraction());
        });
        anim.setDuration(200);
        anim.start();
    }

    private void animateHide() {
        // Runs only from a fully shown bar (alpha exactly 1); a bar that is already hidden or
        // still animating is left as it is.
        if (selectView.getAlpha() != 1) {
            return;
        }
        ValueAnimator anim = ValueAnimator.ofInt(selectView.getMeasuredHeight(), 0);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = selectView.getLayoutParams();
            layoutParams.height = val;
            selectView.setLayoutParams(layoutParams);
            selectView.setAlpha( 1f - valueAnimator.getAnimatedFraction());
            // At the end of the shrink the bar becomes INVISIBLE rather than GONE, which
            // animateShow's alpha check still treats as hidden.
            if (valueAnimator.getAnimatedFraction() == 1f) {
                selectView.setVisibility(View.INVISIBLE);
            }
        });
        anim.setDuration(200);
        anim.start();
    }

    /**
     * The dialog's left option shares the selected reports and the right option saves them; both
     * pass the ticked report types and close the dialog.
     */
    private void onDownloadSelected() {
        DownloadAlertDialog dialog = new DownloadAlertDialog(getContext());
        dialog.showWith(getString(R.string.choose_action),
                getString(R.string.do_you_want_to_share_the_report_or_save_it_to_the_device),
                getString(R.string.share),
                getString(R.string.save_to_device));

        dialog.setOnLeftOptPressed(view -> {
            shareFile(dialog.selectedTypes());
            dialog.dismiss();
        });
        dialog.setOnRightPressed(view -> {
            downloadFile(dialog.selectedTypes());
            dialog.dismiss();
        });
    }

    private void shareFile(List<DownloadAlertDialog.DownloadTypes> types) {
        // A null type list means the dialog gave no choice, so the user gets an error toast and
        // nothing is generated.
        if (types == null) {
            Toast.makeText(getContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            return;
        }

        List<VinSession> selected = getSelected();
        ArrayList<Uri> uris = new ArrayList<>();

        for(int i = 0; i < selected.size(); i ++) {
            for(DownloadAlertDialog.DownloadTypes type : types) {

                File file;
                switch (type) {
                    case PDF:
                        file = UtilsVin.generatePDF(getActivity(), selected.get(i));
                        break;
                    case HTML:
                        file = UtilsVin.generateHtml(getActivity(), selected.get(i));
                        break;
                    case CSV:
                        file = UtilsVin.generateCsv(getActivity(), selected.get(i));
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                }

                if (file == null || getContext() == null) {
                    return;
                }

                // Files are exposed to other apps as content Uris through the FileProvider with
                // this authority, instead of as raw file paths.
                Uri uri = FileProvider.getUriForFile(getContext(), "com.orm.dsl.provider", file);
                uris.add(uri);
            }
        }

        // All generated files go out in one share action rather than one per file.
        UtilsKt.Companion.shareFiles(getContext(), uris);
    }

    private void downloadFile(List<DownloadAlertDialog.DownloadTypes> types) {
        // Stored here because the picker result arrives later in a separate callback.
        this.selectedTypes = types;
        // The picker takes a document Uri: the Downloads folder of the primary storage.
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOWNLOADS);
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its
        // default location.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

        result.launch(i);
    }

    /**
     * Adapts VinSession records to log_item rows and wires row clicks to the fragment's selection
     * logic.
     */
    private class LogsAdapterV2 extends AbstractRecycler<VinSession, LogViewHolderV2> {

        @Override
        protected LogViewHolderV2 createViewHolder(View root, int viewType) {
            return new LogViewHolderV2(root);
        }

        @Override
        protected void updateViewHolder(VinSession item, LogViewHolderV2 holder, int viewType, int position) {
            // A model stored as the literal text "null" is treated like a missing one, so the
            // title is just the brand followed by a space.
            String carModel = "";
            if (item.carModel != null && !item.carModel.equalsIgnoreCase("null")) {
                carModel = item.carModel;
            }

            String title = String.format("%s %s", item.carBrand, carModel);
            holder.firstTv.setText(title);
            holder.secondTv.setText(UtilsKt.Companion.humanReadableDate(item.date));
            // The button text shows the session's numVins count.
            holder.buttonTv.setText(String.valueOf(item.numVins));
            holder.root.setOnClickListener(onClickListener(item, holder, position));
            holder.root.setOnLongClickListener(onLongClickListener(item, holder, position));

            // A selected row shows its highlight background and hides its divider line; an
            // unselected row does the opposite.
            holder.selectedBgnd.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);
            holder.line.setVisibility(item.isSelected ? View.INVISIBLE : View.VISIBLE);
        }

        private View.OnClickListener onClickListener(final VinSession item, final LogViewHolderV2 holder, int position) {
            return v -> {
                // While anything is selected, a tap toggles the row instead of opening it.
                if (isInSelectMode) {
                    selectItem(item);
                    showSelectionViewIfNeeded();
                    return;
                }

                Intent intent = new Intent(getActivity(), HistoryDetailsActivity.class);
                // The details screen receives the record's id under the "sessionId" key.
                intent.putExtra("sessionId", item.getId());
                requireActivity().startActivity(intent);
            };
        }

        private View.OnLongClickListener onLongClickListener(final VinSession item, final LogViewHolderV2 holder, int position) {
            // A long press always toggles the row, which is how select mode is entered; returning
            // true consumes the event so the tap handler does not also fire.
            return v -> {
                selectItem(item);
                showSelectionViewIfNeeded();
                return true;
            };
        }

        @Override
        protected int getLayoutIdFor(int viewType) {
            return R.layout.log_item;
        }
    }

    /**
     * Caches the row's views once so updateViewHolder does not look them up on every bind.
     */
    private static class LogViewHolderV2 extends RecyclerView.ViewHolder {
        private final View root;
        private final TextView firstTv;
        private final TextView secondTv;
        private final TextView buttonTv;
        private final View line;
        private final View selectedBgnd;

        LogViewHolderV2(View root) {
            super(root);
            this.root = root;
            selectedBgnd = root.findViewById(R.id.selected_bgnd);
            firstTv = root.findViewById(R.id.nameTv);
            secondTv = root.findViewById(R.id.second_text);
            buttonTv = root.findViewById(R.id.button);
            line = root.findViewById(R.id.line);
        }
    }
}
