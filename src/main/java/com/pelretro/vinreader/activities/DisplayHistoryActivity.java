/*
 * Shows a saved VinSession read-only, reusing the scan screen's layout with its loading indicator
 * and progress bar hidden and a history title. The session id comes from the SESSION_ID extra and
 * is looked up with VinSession.findById. The status label shows the session's car brand, and
 * ModulesAdapter lists its modules. The report button is shown only when the session has results,
 * and it forwards the same id to ReportActivity. Tapping a result marked as stolen opens a dialog
 * with its details.
 */
package com.pelretro.vinreader.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.activities.BaseActivity;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.adapters.ModulesAdapter;
import com.pelretro.vinreader.adapters.StolenInfoAdapter;
import com.pelretro.vinreader.models.StolenInfo;
import com.pelretro.vinreader.models.VinSession;

public class DisplayHistoryActivity extends BaseActivity {

  /**
   * Intent extra key for the session id; LogsFragment sets it and onSendReport passes it on to
   * ReportActivity.
   */
  public static final String SESSION_ID = "sessionId";

  ModulesAdapter mAdapter;
  VinSession mSession;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scan);

    findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
    findViewById(R.id.progress_bar).setVisibility(View.GONE);

    ((TextView) findViewById(R.id.title_bar)).setText(getString(R.string.title_history));

    // Defaults to -1 when the extra is missing.
    long sessionId = getIntent().getLongExtra(SESSION_ID, -1);
    mSession = VinSession.findById(VinSession.class, sessionId);

    TextView carBrand = findViewById(R.id.status_label);
    carBrand.setText(mSession.carBrand);
    carBrand.setClickable(true);

    initRecyclerView(mSession);
  }

  public void onSendReport(View view) {
    Intent intent = new Intent(this, ReportActivity.class);
    // ReportActivity gets the session's stored id under the same key.
    intent.putExtra(SESSION_ID, mSession.getId());
    startActivity(intent);
  }

  private void initRecyclerView(VinSession session) {

    mAdapter = new ModulesAdapter(this, session);
    RecyclerView recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(mAdapter);

    // When there are no results, a toast is shown and the report button is not made visible here.
    if (session.vinResults().size() == 0)
      Toast.makeText(this, R.string.alert_title_no_results_found, Toast.LENGTH_LONG).show();
    else
      findViewById(R.id.report_button).setVisibility(View.VISIBLE);

    // Only results whose car is flagged as stolen open the dialog; taps on a null or clean result
    // do nothing.
    mAdapter.setOnItemClickListener(stolenInfo -> {
      if (stolenInfo != null) {
        if (stolenInfo.carIsStolen()) {
          displayStolenInfo(stolenInfo);
        }
      }
    });
  }

  private void displayStolenInfo(StolenInfo stolenInfo) {

    AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
    // The dialog layout is inflated with no parent because AlertDialog attaches it through
    // setView.
    View view = getLayoutInflater().inflate(R.layout.dialog_stolen_info, null);
    infoDialog.setView(view);
    infoDialog.setTitle("Vin:   " + stolenInfo.vin);

    ListView listView = view.findViewById(R.id.listView1);
    // Each info tuple of the stolen result becomes one list_item row in the dialog.
    listView.setAdapter(new StolenInfoAdapter(this, R.layout.list_item, stolenInfo.getInfoTuples()));

    infoDialog.show();
  }

  @Override
  public void btConnectingTo(BluetoothDevice device) {

  }
}
