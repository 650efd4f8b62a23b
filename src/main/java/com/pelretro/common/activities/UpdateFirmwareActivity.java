/*
 * Shows firmware update progress and drives the update through UpdateManager. onCreate binds the
 * progress views, reads the hardware's flash file from raw resources into memory, and starts the
 * manager with a delegate that reports progress, failure and completion. A failure shows a dialog.
 * Completion shows the elapsed time, then disconnects Bluetooth and relaunches the app with a
 * cleared task. Back during an update asks before leaving.
 */
package com.pelretro.common.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.pelretro.common.R;
import com.pelretro.common.kt.dialogs.ModiAlertDialog;
import com.pelretro.common.managers.UpdateManager;
import com.pelretro.common.managers.UpdateManagerDelegate;
import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.util.Constants;
import com.pelretro.common.util.UtilsKt;

import java.io.IOException;
import java.io.InputStream;

public class UpdateFirmwareActivity extends BaseActivity {

    CircleProgressView mCircleProgressView;
    TextView mProgressLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmwarev2);
        mCircleProgressView = findViewById(R.id.circularProgressView);
        mProgressLabel = findViewById(R.id.progressLabel);
        // Called only after both views are bound, because updateFirmware writes to the label and
        // starts callbacks that drive the circle.
        updateFirmware();
    }

    public void onBackPressed() {
        // The confirmation is kept in mCurrentDialog, so later calls to dismissPreviousDialog can
        // close it.
        if (updateManager.updateIsInProgress()) {
            dismissPreviousDialog();
            ModiAlertDialog dialog = new ModiAlertDialog(this);
            mCurrentDialog = dialog;
            dialog.showWith(getString(R.string.reading_is_in_progress),
                    getString(R.string.do_you_really_want_to_abort_the_process),
                    getString(R.string.abort),
                    getString(R.string.wait)
            );
            dialog.setOnLeftOptPressed(view -> goBack());
            dialog.setOnRightPressed(view -> dialog.dismiss());
            // Skips showing the dialog on an activity that is already finishing.
            if (!isFinishing() && mCurrentDialog != null) {
                mCurrentDialog.show();
            }
        } else {
            goBack();
        }
    }

    @Override
    void goBack() {
        finish();
    }

    @Override
    public void btConnectingTo(BluetoothDevice device) {

    }

    /**
     * Field initialisers, including the delegate below, run during construction, before onCreate
     * calls updateFirmware.
     */
    final UpdateManager updateManager = new UpdateManager();

    void updateFirmware() {
        try {
            // The resource id comes from the hardware constants. A missing resource or a read
            // error goes to the catch and shows the failure alert instead of starting the update.
            int id = Constants._getHwConstants().getFlashFile();
            InputStream inputStream = getResources().openRawResource(id);
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            updateManager.start(this, buffer, updateManagerDelegate);
            mProgressLabel.setText(getString(R.string.updating_firmware));
        } catch (IOException | Resources.NotFoundException ex) {
            showUpdateFailedAlert(getString(R.string.flash_file_missing));
        }
    }

    void flashCompleted(long msecs) {
        // Integer division drops the remainder, so 4500 ms is shown as 4.
        mProgressLabel.setText(String.format(getString(R.string.update_completed_in_), msecs / 1000));
        // After 750 ms, autoConnect is set before disconnecting, and the app's launch activity is
        // started with CLEAR_TOP and CLEAR_TASK, which replaces the current task. With no launch
        // intent, nothing is started.
        UtilsKt.Companion.delayMsecs(750, () -> {
            BluetoothManager.sharedManager().autoConnect = true;
            BluetoothManager.sharedManager().disconnect();
            final Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            return null;
        });
    }

    void showUpdateFailedAlert(final String error) {
        // A destroyed activity gets no dialog at all.
        if (isDestroyed()) {
            return;
        }
        // The dialog work goes through the main-thread helper because this method is also called
        // from the update delegate.
        UtilsKt.Companion.runOnMainThread(() -> {
            dismissPreviousDialog();
            final String details = error + "\n" + getString(R.string.unable_to_update_firmware_please_restart_the_modi_device_and_try_again);
            mCurrentDialog = new ModiAlertDialog(UpdateFirmwareActivity.this);
            ((ModiAlertDialog) mCurrentDialog)
                    .showWith(getString(R.string.update_failed), details,
                            getString(R.string.continuee), getString(R.string.cancel));
            ((ModiAlertDialog) mCurrentDialog).setOnLeftOptPressed(view -> finish());
            ((ModiAlertDialog) mCurrentDialog).setOnRightPressed(view -> dismissPreviousDialog());
            // As in onBackPressed, the dialog is shown only when the activity is not finishing.
            if (!UpdateFirmwareActivity.this.isFinishing() && mCurrentDialog != null) {
                mCurrentDialog.show();
            }
            return null;
        });
    }

    /**
     * Connects the UpdateManager callbacks to the screen. Failure and completion reach the main
     * thread through helpers, while progress animates the circle directly over 300 ms.
     */
    final UpdateManagerDelegate updateManagerDelegate = new UpdateManagerDelegate() {
        @Override
        public void updateFailedWithReason(String reason) {
            showUpdateFailedAlert(reason);
        }

        @Override
        public void setProgress(float value) {
            mCircleProgressView.setValueAnimated(value, 300L);
        }

        @Override
        public void updateFinished(long msecs) {
            // Completion updates views and starts an activity, so it is posted to the main thread.
            UtilsKt.Companion.runOnMainThread(() -> {
                flashCompleted(msecs);
                return null;
            });
        }
    };

}
