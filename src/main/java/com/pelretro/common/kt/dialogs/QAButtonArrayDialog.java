/*
 * A concrete button dialog that uses dialog_button_array as its layout and is filled from a
 * parameter map before being shown. showWithActuators builds numeric-valued buttons from an
 * encoded string, while showWithParams takes button labels from a JSONArray or ArrayList and
 * renders the title as HTML. Both set the content, the exit button's visibility and the
 * orientation, then show the dialog if it is not already showing.
 */
package com.pelretro.common.kt.dialogs;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;

import com.pelretro.common.R;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.common.views.ButtonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class QAButtonArrayDialog extends QAButtonArrayBaseDialog {

    public QAButtonArrayDialog(Context context) {
        super(context);
        init(context);
    }
    /**
     * initLayout runs from the base init, so the content view is set here before the base class
     * looks up content_tv, the exit button and the button array.
     */
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.dialog_button_array);
    }

    protected void init(Context context) {
        super.init(context);
    }

    public void showWithActuators(Map<String, Object> params)
    {
        String content = UtilsKt.Companion.parseFromHash(params, "screenName", "");
        String sactuators = UtilsKt.Companion.parseFromHash(params, "actuatorName", "");

        // Entries are "id=label" pairs separated by ';'
        List<ButtonArray.ButtonArrayEntity> buttons = new ArrayList<>();
        // For example, "3=Open;4=Close" yields buttons (Open, 3) and (Close, 4). An entry with no
        // '=' or a non-numeric id throws inside the try and is skipped, so an empty string yields
        // no buttons at all.
        String[] actuatorsArr = sactuators.split(";");
        for (String actuatorStr : actuatorsArr) {
            String[] actuator = actuatorStr.split("=");
            try {
                String label = actuator[1];
                int id = Integer.parseInt(actuator[0]);
                ButtonArray.ButtonArrayEntity e = new ButtonArray.ButtonArrayEntity(label, id);
                buttons.add(e);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        contentTv.setText(content);
        exitBtn.setVisibility(this.dismissable ? View.VISIBLE : View.INVISIBLE);
        boolean multiline = (buttons.size() > 2);
        buttonArray.horizontal = !multiline;
        buttonArray.setButtons(buttons);
        setButtonArrayDelegate(this.delegate);

        if (!isShowing()) {
            try {
                show();
            }
            catch (Exception ex) {

            }
        }
    }

    public void showWithParams(Map<String, Object> params)
    {
        String content = UtilsKt.Companion.parseFromHash(params, "content", "");
        // The shown text is title, which falls back to content when the map has no title entry.
        String title = UtilsKt.Companion.parseFromHash(params, "title", content);
        ArrayList<String> buttonParams = new ArrayList<String>();
        Object buttonsObj = params.get("buttons");
        if (buttonsObj instanceof JSONArray) {
            JSONArray buttons = (JSONArray) buttonsObj;
            for (int i = 0; i < buttons.length(); i++) {
                try {
                    String btnLabel = buttons.getString(i);
                    buttonParams.add(btnLabel);
                }
                catch (JSONException jsone) {
                    jsone.printStackTrace();
                }
            }
        }
        else if (buttonsObj instanceof ArrayList) {
            buttonParams.addAll((ArrayList<? extends String>) buttonsObj);
        }
        // dismissOnOk changes only when the key is present; otherwise the value from earlier
        // calls, or the default true, stays.
        if (params.containsKey("dismissOnOk")) {
            this.dismissOnOk = UtilsKt.Companion.parseFromHash(params, "dismissOnOk", false);
        }
        List<ButtonArray.ButtonArrayEntity> buttons = new ArrayList<>();
        if (!buttonParams.isEmpty()) {
            buttonArray.setVisibility(View.VISIBLE);
            for (int i = 0; i < buttonParams.size(); i++) {
                String label = buttonParams.get(i);
                // Each label is also used as the value, so the delegate receives the label text as
                // value.
                ButtonArray.ButtonArrayEntity e = new ButtonArray.ButtonArrayEntity(label, label);
                buttons.add(e);
            }
        }
        else {
            // With no buttons the array is hidden with GONE and gives up its space.
            buttonArray.setVisibility(View.GONE);
        }

        // Newlines become <br> because HTML parsing would fold them into spaces, so "A\nB" renders
        // as two lines. FROM_HTML_MODE_COMPACT needs API level N; older versions use the
        // one-argument form.
        final String htmlContent = title.replace("\n", "<br>");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentTv.setText(Html.fromHtml(htmlContent,
                    Html.FROM_HTML_MODE_COMPACT));
        }
        else {
            contentTv.setText(Html.fromHtml(htmlContent));
        }

        exitBtn.setVisibility(this.dismissable ? View.VISIBLE : View.INVISIBLE);
        boolean multiline = (buttons.size() > 2);
        buttonArray.horizontal = !multiline;
        buttonArray.setButtons(buttons);
        setButtonArrayDelegate(this.delegate);

        // show is called only when the dialog is not already showing; any exception it throws is
        // caught and ignored.
        if (!isShowing()) {
            try {
                show();
            }
            catch (Exception ex) {

            }
        }
    }
}
