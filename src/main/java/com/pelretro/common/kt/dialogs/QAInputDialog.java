/*
 * Shows a dialog with a text message, one text field and a row of buttons, and reports the field's
 * text to a QAInputDelegate when a button is pressed. The constructor installs a single
 * placeholder button. showWithParams then reads the message, field label, starting value, optional
 * pattern and button titles from a map, rebuilds the buttons, and replaces the press handler with
 * one that checks the pattern first. A closing dialog calls the delegate's onDismiss if one is
 * set, but both press handlers call the delegate directly, so it must be set before any button is
 * pressed.
 */
package com.pelretro.common.kt.dialogs;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelretro.common.R;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.common.views.ButtonArray;
import com.apachat.loadingbutton.core.customViews.CircularProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONException;

public class QAInputDialog extends QAButtonArrayBaseDialog {
    public interface QAInputDelegate {
        void onEditComplete(String buttonTitle, Object tag, String editText);
        void onDismiss();
    }

    public EditText editText;
    public TextView inputTitle;
    private TextView incorrectLabel;
    public TextView endingTv;

    private QAInputDelegate delegate;
    /**
     * Pattern the whole field text must match before a press is reported; null means any text is
     * accepted.
     */
    private Regex regex = null;

    public QAInputDialog(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.dialog_input);
        editText = findViewById(R.id.edit_text);
        inputTitle = findViewById(R.id.inputTitle);
        incorrectLabel = findViewById(R.id.incorrectLabel);
        endingTv = findViewById(R.id.endingTv);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        // Until showWithParams runs, the array holds one button titled with R.string.start whose
        // tag is 0.
        List<ButtonArray.ButtonArrayEntity> doneButton = new ArrayList<>();
        doneButton.add(new ButtonArray.ButtonArrayEntity(context.getString(R.string.start), 0));
        buttonArray = findViewById(R.id.button_array);
        buttonArray.buttonsRounded = true;
        buttonArray.setButtons(doneButton);

        // This handler reports every press without checking; showWithParams replaces it with one
        // that also applies the pattern.
        setButtonArrayDelegate(new QAButtonArrayDelegate() {
            @Override
            public void onButtonPressed(CircularProgressButton button, String buttonTitle, Object tag) {
                delegate.onEditComplete(buttonTitle, tag, editText.getText().toString());
            }

            @Override
            public void onDismiss() {
                //nothing
            }
        });
    }

    @Override
    public void showWithParams(Map<String, Object> params) {
        // Missing keys fall back to the given defaults, so an empty map gives empty texts, no
        // pattern and no buttons.
        String message = UtilsKt.Companion.parseFromHash(params,"content", "");
        // With no "title" key, the content text shows the message instead.
        String title = UtilsKt.Companion.parseFromHash(params,"title", message);
        String inputTitleText = UtilsKt.Companion.parseFromHash(params,"inputTitle", "");
        this.inputTitle.setText(inputTitleText);

        String editTextValue = UtilsKt.Companion.parseFromHash(params,"inputValue", "");
        this.editText.setText(editTextValue);

        String regex = UtilsKt.Companion.parseFromHash(params,"regex", "");
        // An empty or missing "regex" clears any pattern left from an earlier call, so a reused
        // dialog does not keep checking an old rule.
        if (!regex.isEmpty()) {
            this.regex = new Regex(regex);
        } else {
            this.regex = null;
        }

        ArrayList<String> newBtnTitles = new ArrayList<>();
        // Titles may come as a JSONArray or an ArrayList; any other value, or none, leaves the
        // list empty and hides the buttons.
        Object btnsObj = params.get("buttons");
        if (btnsObj instanceof JSONArray) {
            JSONArray btns = (JSONArray) btnsObj;
            for (int index = 0; index < btns.length(); index++) {
                try {
                    newBtnTitles.add(btns.getString(index));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (btnsObj instanceof ArrayList) {
            newBtnTitles.addAll((ArrayList) btnsObj);
        }
        List<ButtonArray.ButtonArrayEntity> newBtns = new ArrayList<>();

        if (!newBtnTitles.isEmpty()) {
            buttonArray.setVisibility(View.VISIBLE);
            for (int index = 0; index < newBtnTitles.size(); index++) {
                String newBtnTitle = newBtnTitles.get(index);
                // Each button's tag is its own title, so onEditComplete receives the title both as
                // buttonTitle and as tag.
                newBtns.add(new ButtonArray.ButtonArrayEntity(newBtnTitle, newBtnTitle));
            }
        } else {
            buttonArray.setVisibility(View.GONE);
        }

        //allows line breaks
        String newTitle = title.replace("\n", "<br>");
        // Html.fromHtml folds plain newlines into spaces, which is why they were turned into <br>
        // first; newer platforms take an explicit mode flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.contentTv.setText(Html.fromHtml(newTitle, Html.FROM_HTML_MODE_COMPACT));
        } else {
            this.contentTv.setText(Html.fromHtml(newTitle));
        }

        // allow left alignment
        if (message.isEmpty()) {
            this.contentTv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        // Without the key, dismissOnOk keeps whatever value it already had.
        if (params.containsKey("dismissOnOk")) {
            this.dismissOnOk = UtilsKt.Companion.parseFromHash(params, "dismissOnOk", false);
        }

        this.exitBtn.setVisibility(this.dismissable ? View.VISIBLE : View.INVISIBLE);

        // One or two buttons sit side by side; three or more stack, so three titles give a
        // vertical array.
        this.buttonArray.horizontal = newBtns.size() <= 2;

        this.buttonArray.setButtons(newBtns);

        setButtonArrayDelegate(new QAButtonArrayDelegate() {
            @Override
            public void onButtonPressed(CircularProgressButton button, String buttonTitle, Object tag) {
                if (QAInputDialog.this.regex != null) {
                    // Kotlin's matches needs the whole text to match, so a pattern "[0-9]+"
                    // rejects "12a"; the error label stays until a matching press clears it.
                    if(QAInputDialog.this.regex.matches(editText.getText().toString())) {
                        delegate.onEditComplete(buttonTitle, tag, editText.getText().toString());
                        incorrectLabel.setText("");
                    } else {
                        incorrectLabel.setText("Incorrect input");
                    }
                } else {
                    delegate.onEditComplete(buttonTitle, tag, editText.getText().toString());
                }
            }

            @Override
            public void onDismiss() {
                //nothing
            }
        });

        // Calling again while the dialog is visible only refreshes its content; an exception from
        // show is dropped.
        if (!this.isShowing()) {
            try {
                this.show();
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        if (this.delegate != null) {
            this.delegate.onDismiss();
        }
    }

    public void setDelegate(QAInputDelegate delegate) {
        this.delegate = delegate;
    }

    public void setDefaultValue(String value) {
        this.editText.setText(value);
    }

    /**
     * After showWithParams these are the entities built from the given titles; before it, only the
     * placeholder button.
     */
    public List<ButtonArray.ButtonArrayEntity> getButton(){
        return buttonArray.getButtons();
    }

    @Override
    public void show() {
        super.show();
        // The array is redrawn each time the dialog is shown, after the base class has shown it.
        if (buttonArray != null) {
            buttonArray.redraw();
        }
    }

}
