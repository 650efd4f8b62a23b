/*
 * Lists saved VinSession records newest first and opens DisplayHistoryActivity for the tapped one,
 * passing its id. refreshData reloads the sessions ordered by DATE DESC and gives them to the
 * adapter. It then scales the floating button to zero when the list is empty and back to full size
 * otherwise. It does nothing until onCreateView has built the adapter. The floating button asks
 * for confirmation and then deletes every session.
 */
package com.pelretro.vinreader.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.activities.BaseFragment;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.adapters.LogsAdapter;
import com.pelretro.vinreader.models.VinSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LogsFragment extends BaseFragment {

  private LogsAdapter mAdapter;
  private View fab;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_logs, container, false);

    mAdapter = new LogsAdapter(getActivity());
    mAdapter.setOnItemClickListener(
      session -> {
        Intent intent = new Intent(getActivity(), DisplayHistoryActivity.class);
        intent.putExtra(DisplayHistoryActivity.SESSION_ID, session.getId());
        Objects.requireNonNull(getActivity()).startActivity(intent);
      });
    RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(mAdapter);

    fab = view.findViewById(R.id.fab);
    fab.setOnClickListener(v -> showDeleteLogsPrompt());

    // The initial load runs after fab is assigned, because refreshData animates it.
    refreshData();

    return view;
  }

  @Override
  public void refreshData() {
    if (mAdapter != null) {
      // If the query throws, the empty list is kept, so the adapter is cleared and the button is
      // hidden.
      List<VinSession> sessions = new ArrayList<>();
      try {
        sessions = VinSession.find(VinSession.class, null, null, null, "DATE DESC", null);
      } catch (Exception e) {
        e.printStackTrace();
      }
      mAdapter.setSessions(sessions);

      // Scale 0 hides the delete button when there is nothing to delete; scale 1 shows it.
      float scale = mAdapter.getItemCount() == 0 ? 0f : 1f;
      fab.animate().scaleX(scale).scaleY(scale);
    }
  }

  private void showDeleteLogsPrompt() {
    // The prompt only appears when the list has at least one session.
    if (mAdapter.getItemCount() > 0) {
      new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
        .setTitle(R.string.alert_title_delete_logs)
        .setPositiveButton(R.string.delete, (dialog, which) -> {
          // Deletes every stored session, then reloads so the list shows empty.
          VinSession.deleteAll(VinSession.class);
          refreshData();
          fab.animate().scaleX(0f).scaleY(0f);
        })
        .setNegativeButton(R.string.cancel, null)
        .create()
        .show();
    }
  }
}
