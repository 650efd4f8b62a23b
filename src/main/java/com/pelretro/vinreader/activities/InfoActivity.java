/*
 * Shows app information: a version line, a label that opens a web page, and the connected
 * interface's hardware version and id once BluetoothManager reports them. onCheckedChanged stores
 * a checkbox state as a preference.
 */
package com.pelretro.vinreader.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelretro.common.managers.bluetooth.BluetoothManager;
import com.pelretro.common.util.Constants;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.R;

public class InfoActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TextView versionLbl = findViewById(R.id.version_lbl);
        // Fills the version_value format string with a fixed version text and the number 1.
        versionLbl.setText( String.format( getString(R.string.version_value), "1.3.1", 1));

        // ACTION_VIEW with the parsed URI lets the system pick the app that shows the page.
        findViewById(R.id.item_link_label).setOnClickListener(view -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://modi.pelretro.com/"));
            startActivity(i);
        });

        checkBtVerAndId();//check hardware version and interface id
    }

    /**
     * Each label is filled and made visible only when its value is non-empty. An empty value
     * leaves the label as the layout set it. The firmware version from the callback is not shown.
     */
    private void checkBtVerAndId() {
        //check for device hardware version
        BluetoothManager.sharedManager().fetchInterfaceIdAndVersion((id, hwVer, fwVer ) -> {

            if (!hwVer.isEmpty()) {
                TextView hwVerLbl = findViewById(R.id.hw_version_lbl);
                hwVerLbl.setText(String.format(getString(R.string.hardware_version_1_s), hwVer));
                hwVerLbl.setVisibility(View.VISIBLE);
            }

            if (!id.isEmpty()) {
                TextView idLabel = findViewById(R.id.interfaceIdLabel);
                idLabel.setText(getString(R.string.interface_) + " " +id);
                idLabel.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Stored as the text "true" or "false", not as a boolean.
        UtilsKt.Companion.savePrefs(this, Constants.PREFS_CHECK_VIN_ONLINE_EUROPE, String.valueOf(b));
    }
}
