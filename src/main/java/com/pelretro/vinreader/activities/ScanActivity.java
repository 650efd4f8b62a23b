/*
 * Runs a VIN scan for the car brand passed in the intent and shows results as they arrive.
 * onCreate builds a ScanManager with the region settings from preferences and starts reading. The
 * manager reports through the ScanManagerDelegate methods (status, updatedProgress,
 * vinSessionUpdated, readingFinished), and each stores the latest session for the report action.
 * Bluetooth packets received through the base class are moved to the main thread, and RPC v3
 * replies are passed to the manager for parsing. readingIsInProgress is set when reading starts
 * and cleared by finishing, a Bluetooth error or goBack. It decides whether back and report
 * actions ask for confirmation first, and drives the loading indicator.
 */
package com.pelretro.vinreader.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelretro.common.activities.BaseActivity;
import com.pelretro.common.models.CarBrand;
import com.pelretro.common.stm32.Stm32CommandId;
import com.pelretro.common.stm32.Stm32Packet;
import com.pelretro.common.util.Constants;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.adapters.ModulesAdapter;
import com.pelretro.vinreader.adapters.StolenInfoAdapter;
import com.pelretro.vinreader.managers.ScanManager;
import com.pelretro.vinreader.managers.ScanManagerDelegate;
import com.pelretro.vinreader.models.StolenInfo;
import com.pelretro.vinreader.models.VinResult;
import com.pelretro.vinreader.models.VinSession;

import org.parceler.Parcels;

import java.util.List;

public class ScanActivity extends BaseActivity implements ScanManagerDelegate {
    /**
     * Extra key whose value is a Parcels-wrapped CarBrand.
     */
    public static final String BRAND_NUM = "brandNum";

    private CarBrand carBrand;
    private TextView statusLabel, statusLabel2;
    private ProgressBar progressBar;
    private ModulesAdapter mAdapter;
    private ScanManager scanManager;

    /**
     * Read by onResume to restore the loading indicator, and by the back and report actions to
     * decide on a confirmation dialog.
     */
    private boolean readingIsInProgress = false;

    /**
     * Holds the latest session handed over by any ScanManager callback; it is null until the first
     * callback.
     */
    private VinSession vinSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        statusLabel = findViewById(R.id.status_label);
        statusLabel2 = findViewById(R.id.status_label2);
        progressBar = findViewById(R.id.progress_bar);

        // Without the extra, or when it unwraps to null, the screen shows no title and no list,
        // and no scan starts.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(BRAND_NUM)) {
            carBrand = Parcels.unwrap(getIntent().getExtras().getParcelable(BRAND_NUM));

            if (carBrand != null) {
                TextView title = findViewById(R.id.title_bar);
                title.setText(carBrand.name);

                scanManager = new ScanManager(this, carBrand, this);
                // The preferences hold strings. A missing key reads as "true", and only "true"
                // (ignoring case) enables the check.
                scanManager.setCheckVinEurope(
                        Boolean.parseBoolean(
                                UtilsKt.Companion.getPrefs(this, Constants.PREFS_CHECK_VIN_ONLINE_EUROPE, "true")
                        )
                );
                scanManager.setCheckVinAfrica(
                        Boolean.parseBoolean(
                                UtilsKt.Companion.getPrefs(this, Constants.PREFS_CHECK_VIN_ONLINE_AFRICA, "true")
                        )
                );
                scanManager.startReading();
                readingIsInProgress = true;

                initRecyclerView();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No scan manager exists when the screen was opened without a usable brand.
        if (scanManager != null) {
            scanManager.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View loadingIndicator = findViewById(R.id.loading_indicator);
        // Re-applied on resume, since reading may have finished or failed while another screen was
        // in front.
        loadingIndicator.setVisibility(readingIsInProgress ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (readingIsInProgress) {
            dismissPreviousDialog();

            // Wait only dismisses the dialog; Abort leaves through goBack.
            mCurrentDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle(getString(R.string.alert_title_reading_in_progress))
                    .setMessage(getString(R.string.alert_message_abort_the_progress))
                    .setCancelable(true)
                    .setNeutralButton(getString(R.string.wait), null)
                    .setNegativeButton(getString(R.string.abort), (dialog, id) -> goBack())
                    .create();

            // The check keeps the dialog from being shown for an activity that is already going
            // away.
            if (!isFinishing()) {
                mCurrentDialog.show();
            }
        } else {
            goBack();
        }
    }

    /**
     * Clears the flag and stops the manager's timer. It then calls super.onBackPressed directly,
     * which skips this class's confirmation override. Both the abort choice and the Bluetooth
     * error dialog leave through here.
     */
    void goBack() {
        readingIsInProgress = false;
        if (scanManager != null) {
            scanManager.stopTimer();
        }
        super.onBackPressed();
    }

    public void onSendReport(View view) {
        if (readingIsInProgress) {
            dismissPreviousDialog();
            // The only button opens the report and leaves reading running; cancelling the dialog
            // simply dismisses it.
            mCurrentDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setTitle(getString(R.string.alert_title_reading_in_progress))
                    .setMessage(getString(R.string.alert_message_send_report_abort_process))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.send_report), (dialog, id) -> showSendReportActivity())
                    .create();

            if (!isFinishing()) {
                mCurrentDialog.show();
            }
        } else {
            showSendReportActivity();
        }
    }

    private void showSendReportActivity() {
        // Does nothing until a ScanManager callback has supplied a session.
        if (vinSession == null) {
            return;
        }
        Intent intent = new Intent(this, HistoryDetailsActivity.class);
        // The id goes under "sessionId", the same string as ReportActivity.SESSION_ID.
        intent.putExtra("sessionId", vinSession.getId());
        this.startActivity(intent);
    }

    private void initRecyclerView() {
        // Results are marked as checked online when either regional check is enabled.
        boolean checkOnlineVin = scanManager.getCheckVinAfrica() || scanManager.getCheckVinEurope();
        if (mAdapter == null) {
            mAdapter = new ModulesAdapter(this);
            mAdapter.vinSession = vinSession;
            mAdapter.checkVinOnline = checkOnlineVin;

            mAdapter.setOnItemClickListener((vinResult, stolenInfo) -> {
                // A tap opens the details dialog only for results whose stolen info reports a
                // stolen car.
                if (stolenInfo != null && stolenInfo.carIsStolen()) {
                    displayStolenInfo(stolenInfo);
                }
            });

            RecyclerView recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(mAdapter);
        }
    }

    private void displayStolenInfo(StolenInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_stolen_info, null);
        builder.setView(dialogView)
                .setTitle(getString(R.string.vin) + info.vin);

        ListView lv = dialogView.findViewById(R.id.listView1);
        // Lists the same name and value tuples that the PDF report prints.
        StolenInfoAdapter adapter = new StolenInfoAdapter(this, R.layout.list_item, info.getInfoTuples());
        lv.setAdapter(adapter);

        builder.show();
    }

    private void showTryAgainPrompt(String message) {
        dismissPreviousDialog();
        mCurrentDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.try_again), (dialog, which) -> {
                    // Restarts the same manager and restores the in-progress state and indicator.
                    scanManager.startReading();
                    // Reading again, as after onCreate's start.
                    readingIsInProgress = true;
                    findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
                })
                .create();

        if (!isFinishing()) {
            mCurrentDialog.show();
        }
    }

    private void showBtErrorDialog(String message) {
        dismissPreviousDialog();
        // The dialog cannot be cancelled, so Back (through goBack) is the only way out.
        mCurrentDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.back), (dialog, which) -> goBack())
                .create();

        if (!isFinishing()) {
            mCurrentDialog.show();
        }
    }

    @Override
    public void btReceivedRaw(byte[] bytes) {
        super.btReceivedRaw(bytes);
    }

    @Override
    public void btReceived(Stm32Packet packet) {
        super.btReceived(packet);

        // Runs on the main thread because it updates a label. Only eCmdDiagRpc_v3 packets reach
        // the manager, and null is returned because the callback type expects a result.
        UtilsKt.Companion.runOnMainThread(() -> {
            if (packet.getCommandId() == Stm32CommandId.eCmdDiagRpc_v3) {
                statusLabel2.setText(R.string.messages_received);
                scanManager.parseRpcV3Response(packet);
            }
            return null;
        });
    }

    @Override
    public void btErrorEncountered(final String message, BluetoothDevice unavailableDevice) {
        super.btErrorEncountered(message, unavailableDevice);

        // Errors after reading has stopped, for example after it finished or was aborted, show no
        // dialog.
        if (readingIsInProgress) {
            UtilsKt.Companion.runOnMainThread(() -> {
                readingIsInProgress = false;
                showBtErrorDialog(message);
                return null;
            });
        }
    }

    @Override
    public void btConnectingTo(BluetoothDevice device) {

    }

    @Override
    public void status(VinSession vinSession, String message) {
        this.vinSession = vinSession;
        statusLabel2.setText(message);
    }

    @Override
    public void updatedProgress(VinSession vinSession, float progress, String message) {
        this.vinSession = vinSession;
        statusLabel.setText(message);
        // Example: a progress of 0.456 becomes 45.
        progressBar.setProgress((int) (progress * 100));
    }

    @Override
    public void vinSessionUpdated(VinSession vinSession) {
        this.vinSession = vinSession;
        // The list is replaced with the session's current results. The report button is made
        // visible the first time any result exists, and this method never hides it again.
        mAdapter.setItems(vinSession.vinResults());

        if (mAdapter.getItemCount() > 0) {
            if (findViewById(R.id.report_button).getVisibility() != View.VISIBLE) {
                findViewById(R.id.report_button).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void readingFinished(VinSession vinSession) {
        this.vinSession = vinSession;
        mAdapter.setItems(vinSession.vinResults());
        readingIsInProgress = false;
        statusLabel2.setText(getString(R.string.finished));

        View loadingIndicator = findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.INVISIBLE);

        // The session is marked completed after the list and labels are updated.
        vinSession.setCompleted();

        List<VinResult> vinResults = vinSession.vinResults();
        // An empty result list shows the try-again prompt, which restarts reading.
        if (vinResults.isEmpty()) {
            showTryAgainPrompt(getString(R.string.no_results_found));
        }
    }
}
