/*
 * A picker dialog that pairs a Spinner of HTML-rendered strings with the inherited ButtonArray.
 * When a button is pressed, it reports the button's label and value together with the chosen
 * spinner text and index. init replaces the base button callback with one that reads the spinner
 * selection and calls the QAComboPickerDelegate set through setDelegate; that delegate also hears
 * about dismissal through the overridden onDismiss. Values come from setValues or from the
 * "values" entry of showWithParams, which also sets the title, the buttons and the dismiss
 * behaviour and then shows the dialog.
 */
package com.pelretro.common.kt.dialogs;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelretro.common.R;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.common.views.ButtonArray;
import com.apachat.loadingbutton.core.customViews.CircularProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;

public class QAComboPickerDialog extends QAButtonArrayBaseDialog {

    public interface QAComboPickerDelegate {
        void onComboSelected(String label, Object value, String selected, int index);
        void onDismiss();
    };

    /**
     * This private field hides the base class's delegate of the same name. setDelegate fills this
     * one, while setButtonArrayDelegate fills the base one.
     */
    private QAComboPickerDelegate delegate;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private TextView titleTv;

    public QAComboPickerDialog(Context context) {
        super(context);
        init(context);
    }
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.dialog_combo);
    }

    protected void init(Context context) {
        super.init(context);

        // spinnerArray is the list handed to the adapter, which keeps its items there. Clear and
        // add calls on adapter therefore change the list that the button callback reads by index.
        final ArrayList<String> spinnerArray = new ArrayList<>();
        adapter = new ComboAdapter(context, R.layout.spinner_item_main, spinnerArray);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner = findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        titleTv = findViewById(R.id.content_tv);
        List<ButtonArray.ButtonArrayEntity> buttons = new ArrayList<>();
        // Until showWithParams replaces them, the dialog has a single button with the start string
        // and value 0.
        buttons.add(new ButtonArray.ButtonArrayEntity(context.getString(R.string.start), 0));

        buttonArray = findViewById(R.id.button_array);
        buttonArray.buttonsRounded = true;
        buttonArray.setButtons(buttons);
        // The base onButtonArrayPressed forwards presses here. An index of -1 (nothing selected),
        // or one past the current list, skips the combo callback, but dismissOnOk still applies.
        setButtonArrayDelegate(new QAButtonArrayDelegate() {

            @Override
            public void onButtonPressed(@NonNull CircularProgressButton b, String label, Object value) {
                int index = spinner.getSelectedItemPosition();
                if (index >= 0 && index < spinnerArray.size() && delegate != null) {
                    delegate.onComboSelected(label, value, spinnerArray.get(index), index);
                }
                if (dismissOnOk) {
                    dismiss();
                }
            }

            @Override
            public void onDismiss() {
                    //NOOP
            }
        });
    }

    @Override
    protected void onDismiss() {
        // super notifies the base delegate first, then the combo delegate is told as well.
        super.onDismiss();
        if (delegate != null) {
            delegate.onDismiss();
        }
    }

    public void setValues(String[] values) {
        adapter.clear();
        adapter.addAll(values);
    }

    /**
     * Only the first element of each pair is shown; the second is not kept.
     */
    public void setValues(ArrayList<Pair<String,String>> strings) {
        adapter.clear();
        for (Pair<String,String> data : strings) {
            adapter.add(data.getFirst());
        }
    }

    public void setTitle(String label) {
        this.titleTv.setText(label);
    }

    public void setDelegate(QAComboPickerDelegate delegate) {
        this.delegate = delegate;
    }

    public void setSelected(final int value) {
        // Positions at or beyond the current count are ignored; with 3 values, setSelected(3) does
        // nothing.
        if (this.spinner != null && value < adapter.getCount()) {
            this.spinner.setSelection(value);
        }
    }

    public void showWithParams(Map<String, Object> params)
    {
        String content = UtilsKt.Companion.parseFromHash(params, "content", "");
        String title = UtilsKt.Companion.parseFromHash(params, "title", content);
        Object valuesObj = params.get("values");
        // Values are replaced only when given as a JSONArray; any other type leaves the current
        // spinner items in place. Elements that cannot be read as strings are skipped.
        if (valuesObj instanceof JSONArray) {
            JSONArray values = (JSONArray) valuesObj;
            adapter.clear();
            for (int i = 0; i < values.length(); i++) {
                try {
                    String s = values.getString(i);
                    adapter.add(s);
                }
                catch (JSONException jsone) {
                    jsone.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        }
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

        List<ButtonArray.ButtonArrayEntity> buttons = new ArrayList<>();
        if (!buttonParams.isEmpty()) {
            buttonArray.setVisibility(View.VISIBLE);
            for (int i = 0; i < buttonParams.size(); i++) {
                String label = buttonParams.get(i);
                ButtonArray.ButtonArrayEntity e = new ButtonArray.ButtonArrayEntity(label, label);
                buttons.add(e);
            }
        }
        else {
            buttonArray.setVisibility(View.GONE);
        }

        final String htmlContent = title.replace("\n", "<br>");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentTv.setText(Html.fromHtml(htmlContent,
                    Html.FROM_HTML_MODE_COMPACT));
        }
        else {
            contentTv.setText(Html.fromHtml(htmlContent));
        }
        // An empty content entry aligns the text to the start and centres it vertically; otherwise
        // the view keeps the gravity it already had.
        if (content.isEmpty()) {
            contentTv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        if (params.containsKey("dismissOnOk")) {
            this.dismissOnOk = UtilsKt.Companion.parseFromHash(params, "dismissOnOk", false);
        }
        exitBtn.setVisibility(this.dismissable ? View.VISIBLE : View.INVISIBLE);
        boolean multiline = (buttons.size() > 2);
        buttonArray.horizontal = !multiline;
        buttonArray.setButtons(buttons);

        if (!isShowing()) {
            try {
                show();
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * An inner adapter that renders each item's string as HTML, both in the closed spinner and in
     * its dropdown. The casts require the roots of spinner_item_main and spinner_item to be
     * CheckedTextView.
     */
    public class ComboAdapter extends ArrayAdapter<String> {

        public ComboAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView v = (CheckedTextView) super.getView(position, convertView, parent);
            // The item is read through the outer adapter field, which is this same instance once
            // init has assigned it.
            String str = adapter.getItem(position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT));
            }
            else {
                v.setText(Html.fromHtml(str));
            }
            return v;
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            // Dropdown rows use the spinner_item layout set in init and get the same API-dependent
            // HTML parsing as the closed view.
            CheckedTextView view = (CheckedTextView) super.getDropDownView(position, convertView, parent);
            String str = adapter.getItem(position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT));
            }
            else {
                view.setText(Html.fromHtml(str));
            }
            return view;
        }
    }
}
