/*
 * A dialog shell around a ButtonArray, a content text view and an exit button; subclasses give it
 * a layout by overriding initLayout. The constructor runs init, which calls initLayout, looks up
 * the shared views and routes ButtonArray events through localDelegate to onButtonArrayPressed and
 * onButtonArrayDismiss. Those methods forward to the delegate set with setButtonArrayDelegate,
 * then animate the pressed button and optionally close. The flags dismissOnOk, autoUncheckButton
 * and dismissable tune how presses and the exit button behave.
 */
package com.pelretro.common.kt.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelretro.common.R;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.common.views.ButtonArray;
import com.apachat.loadingbutton.core.customViews.CircularProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QAButtonArrayBaseDialog extends Dialog {
    public interface QAButtonArrayDelegate {
        void onButtonPressed(@NonNull CircularProgressButton b, String label, Object value);
        void onDismiss();
    };

    public boolean dismissOnOk = true;
    public boolean autoUncheckButton = true;
    public boolean dismissable = true;

    public View exitBtn;
    public TextView contentTv;
    public ButtonArray buttonArray;
    QAButtonArrayDelegate delegate;

    public QAButtonArrayBaseDialog(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * The delegate is told first, while the dialog is still open. Then the button is animated,
     * with autoUncheckButton deciding whether it reverts, and only then does dismissOnOk close the
     * dialog.
     */
    protected void onButtonArrayPressed(@NonNull CircularProgressButton b, String label, Object value)
    {
        if (this.delegate != null) {
            delegate.onButtonPressed(b, label, value);
        }

        if (this.buttonArray != null) {
            buttonArray.animateAndReverseButton(b, autoUncheckButton);
        }

        if (dismissOnOk) {
            this.dismiss();
        }
    }
    protected void onButtonArrayDismiss() {
        if (this.delegate != null) {
            delegate.onDismiss();
        }
    }

    protected void initLayout() {
        try {
            // A transparent window background leaves only what the layout itself draws visible.
            Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Every close, including the exit button, reaches onDismiss through this listener, and
            // subclasses extend that method.
            setOnDismissListener(di -> onDismiss());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onDismiss() {
        if (this.delegate != null) {
            delegate.onDismiss();
        }
    }

    /**
     * init depends on initLayout having set a content view that contains content_tv,
     * dialog_exit_button and button_array, because the lookups below run on that view.
     * postInitLayout runs last as a hook.
     */
    protected void init(Context context) {
        initLayout();

        contentTv = findViewById(R.id.content_tv);
        exitBtn = findViewById(R.id.dialog_exit_button);
        exitBtn.setOnClickListener(v -> {
            dismiss();
        });
        buttonArray = findViewById(R.id.button_array);
        buttonArray.buttonsRounded = true;
        buttonArray.setDelegate(localDelegate);

        postInitLayout();
    }
    protected void postInitLayout() {

    }

    public void setContent(String content) {
        contentTv.setText(content);
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
        if (exitBtn != null) {
            // INVISIBLE rather than GONE keeps the exit button's space in the layout.
            exitBtn.setVisibility(this.dismissable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setButtonArrayDelegate(QAButtonArrayDelegate delegate)
    {
        this.delegate = delegate;
    }

    public List<ButtonArray.ButtonArrayEntity> getButtons()
    {
        return buttonArray.getButtons();
    }

    /**
     * Replaces every existing button with a single one carrying the given label and numeric value.
     */
    public void setButton(String label, int value) {
        List<ButtonArray.ButtonArrayEntity> buttons = new ArrayList<>();
        buttons.add(new ButtonArray.ButtonArrayEntity(label, value));
        buttonArray.setButtons(buttons);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // 100 ms after any focus change, the current button list is handed back to setButtons so
        // the array lays itself out again. The lambda returns null because the callback type
        // expects a return value.
        UtilsKt.Companion.delayMsecs(100, () -> {
            if (this.buttonArray != null && this.buttonArray.getButtons() != null) {
                this.buttonArray.setButtons(this.buttonArray.getButtons());
            }
            return null;
        });
    }

    /**
     * Base-class field initializers run before the base constructor body, so this delegate already
     * exists when init registers it.
     */
    private final QAButtonArrayDelegate localDelegate = new QAButtonArrayDelegate() {
        @Override
        public void onButtonPressed(@NonNull CircularProgressButton b, String label, Object value) {
            onButtonArrayPressed(b, label, value);
        }

        @Override
        public void onDismiss() {
            onButtonArrayDismiss();
        }
    };

    public void showWithParams(Map<String, Object> params)
    {

    }

    public void setButtondata(List<ButtonArray.ButtonArrayEntity> buttons) {
        if (this.buttonArray != null) {
            // More than two buttons switch the array to vertical. With 3 entries multiline is true
            // and horizontal is false, while 2 entries stay side by side.
            boolean multiline = (buttons.size() > 2);
            buttonArray.horizontal = !multiline;
            buttonArray.setDelegate(localDelegate);
            buttonArray.setButtons(buttons);
        }
    }

    public void showWithActuators(Map<String, Object> params)
    {

    }
}
