/*
 * Shows a dialog that points the user to the store page of the package in
 * Constants.MODI_PACKAGE_NAME. Two buttons only close it. The store button opens that page, writes
 * -1 into the start counter that MainActivity keeps, then closes.
 */
package com.pelretro.vinreader.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.pelretro.common.util.Constants;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.R;

public class CheckoutModiDialog extends Dialog {
    /**
     * Used by MainActivity both as the threshold and as the counter's default. It is not final.
     */
    static public int SHOW_EVERY_X_STARTS = 20;

    public CheckoutModiDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_check_modi);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        init();
    }

    private void init() {
        findViewById(R.id.dialog_exit_button).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.goToStoreBtn).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                UtilsKt.Companion.openPlayStore(getContext(), Constants.MODI_PACKAGE_NAME);
                // MainActivity resets the counter to 0 after a showing, which gives 20 starts
                // without the dialog. Starting from -1 gives 21.
                UtilsKt.Companion.savePrefsInt(getContext(), Constants.PREFS_CHECKOUT_MODI_COUNTER, -1);
                dismiss();
            }
        });
    }
}
