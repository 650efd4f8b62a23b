/*
 * Lays out a row or column of CircularProgressButton views, one per ButtonArrayEntity, and
 * forwards each click to a delegate together with that entity's title and cmd. setButtons stores
 * the list and builds the children, waiting for the first global layout when the view has no
 * height yet, because sizes come from getWidth(). onLayout calls setButtons again whenever the
 * layout has no children. Each button sits centered in its own FrameLayout, so the i-th child
 * matches the i-th entity.
 */
package com.pelretro.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.pelretro.common.R;
import com.pelretro.common.kt.dialogs.QAButtonArrayBaseDialog;
import com.pelretro.common.util.UtilsKt;
import com.apachat.loadingbutton.core.customViews.CircularProgressButton;

import java.util.ArrayList;
import java.util.List;

public class ButtonArray extends LinearLayout {


    /**
     * Read at click time, not when buttons are built, so it may be set before or after setButtons;
     * while null, clicks do nothing.
     */
    private QAButtonArrayBaseDialog.QAButtonArrayDelegate delegate;

    /**
     * Index i of this list must match child i of the layout: createButtons builds in this order
     * and updateButtons reads it back by the same index.
     */
    private List<ButtonArrayEntity> buttons = new ArrayList<>();
    private Context context;
    public boolean buttonsRounded = false;
    /**
     * Read only in createButtons, so a change needs another setButtons call; it has no effect with
     * a single button.
     */
    public boolean horizontal = true;

    /**
     * In dp; converted to pixels in createButtons.
     */
    private final float defaultHeight = 48;
    /**
     * Share of the total width given to each button in vertical mode.
     */
    public final float defaultButtonWidthPercent = 0.5f;

    /**
     * In dp; marginHorizontal goes on both sides of every button in horizontal mode, which is why
     * twice its value is subtracted from each share.
     */
    public final float marginHorizontal = 4, marginVertical = 8;


    public ButtonArray(Context context) {
        super(context);
        initView(context);
    }

    public ButtonArray(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ButtonArray(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Starts the spinner; with done false it keeps spinning until the caller stops it, with done
     * true it stops after 1000 ms and morphs back to its button shape.
     */
    public void animateAndReverseButton(final CircularProgressButton btn, boolean done) {
        btn.startAnimation();
        if (done) {
            UtilsKt.Companion.delayMsecs(1000, () -> {
                btn.stopAnimation();
                btn.startMorphRevertAnimation();
                return null;
            });
        }
    }

    private void initView(Context context) {
        this.context = context;
        // Centers the children, which matters in vertical mode where each button is narrower than
        // the layout.
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void redraw() {
    }

    public void setDelegate(QAButtonArrayBaseDialog.QAButtonArrayDelegate delegate) {
        this.delegate = delegate;
    }

    public List<ButtonArrayEntity> getButtons() {
        return buttons;
    }

    /**
     * The list is kept by reference, not copied, and is read again by onLayout and the click
     * listeners.
     */
    public void setButtons(List<ButtonArrayEntity> buttons) {
        this.buttons = buttons;
        // Building before layout would read getWidth() as 0 and give zero-width buttons, so the
        // build waits for the first global layout; the listener removes itself so it runs once.
        if (getHeight() == 0) { // view is not laid out yet
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ButtonArray.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    createButtons();
                }
            });
        } else {
            createButtons();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // An empty layout rebuilds from the stored list; with an empty list createButtons returns
        // early, so this repeats on every layout pass.
        int childCount = getChildCount();
        if (childCount == 0) {
            setButtons(buttons);
        }
    }

    /**
     * Refreshes existing buttons in place with the current titles and listeners instead of
     * recreating them, then resets each button's morph state.
     */
    private void updateButtons() {
        int childCount = getChildCount();
        if (childCount == 0) return;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof FrameLayout) {
                FrameLayout v = (FrameLayout) view;
                if (v.getChildCount() == 1 && v.getChildAt(0) instanceof CircularProgressButton) {
                    CircularProgressButton b = (CircularProgressButton) v.getChildAt(0);
                    ButtonArrayEntity be = buttons.get(i);
                    b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    b.hideInitialState();
                    b.setText(be.title);
                    b.setOnClickListener(getButtonListener(be));
                    b.stopAnimation();
                    b.startMorphRevertAnimation();
                    b.saveInitialState();
                    b.revertAnimation();
                }
            }
        }
    }

    private void createButtons() {
        int childCount = getChildCount();
        // Clearing first keeps repeated calls from stacking a second set of buttons.
        if (childCount != 0) {
            removeAllViewsInLayout();
            invalidate();
        }

        int size = buttons.size();
        if (size == 0) return;
        // A single button always goes vertical, so it gets the fixed-percent width instead of the
        // full row.
        boolean horizontalMode = horizontal && size != 1;
        setOrientation(horizontalMode ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        int totalWidth = getWidth();
        int totalWidthDp = (int) UtilsKt.Companion.convertPxToDp(context, totalWidth);
        // Example: 360 dp wide with 3 buttons in a row gives 360/3 - 8 = 112 dp; in vertical mode
        // it gives 360 * 0.5 = 180 dp.
        int widthDp = (int) (horizontalMode ? (totalWidthDp / size) - 2 * marginHorizontal : (totalWidthDp * defaultButtonWidthPercent));
        float height = dpToPixels((int) defaultHeight);
        float width = dpToPixels(widthDp);
        float marginH = dpToPixels((int) marginHorizontal);
        float marginV = dpToPixels((int) marginVertical);

        for (int i = 0; i < buttons.size(); i++) {
            final CircularProgressButton btn = new CircularProgressButton(context);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            btn.setPadding(0, 0, 0, 0);
            btn.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            btn.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            btn.setInitialCorner(dpToPixels(15));
            btn.setSpinningBarWidth(dpToPixels(2));
            btn.setPaddingProgress(dpToPixels(4));
            btn.setSpinningBarColor(ContextCompat.getColor(context, R.color.colorWhite));

            // The button wraps its content and is centered in its frame, so when it morphs it
            // shrinks toward the middle of its slot.
            FrameLayout.LayoutParams fl_lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fl_lp.gravity = Gravity.CENTER;
            btn.setLayoutParams(fl_lp);

            FrameLayout wfl = new FrameLayout(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) width, (int) height);
            if (horizontalMode) {
                // Each frame gets weight 1 out of a sum equal to the count, so the row splits into
                // equal shares; width 0 lets the weight decide, and the computed width is not used
                // here.
                setWeightSum(buttons.size());
                lp.weight = 1;
                lp.width = 0;
                lp.setMargins((int) marginH, 0, (int) marginH, 0);
            } else {
                // Buttons are at least 150 dp wide even when half the layout width is less.
                btn.setMinWidth((int) UtilsKt.Companion.convertDpToPixel(context, 150));
                lp.width = (int) width;
                lp.setMargins(0, (int) marginV, 0, (int) marginV);
            }
            wfl.setLayoutParams(lp);
            wfl.addView(btn);

            btn.setBackground(ContextCompat.getDrawable(context, R.drawable.abc_states_rounded15_accent_gradi_gray3));
            btn.invalidate();

            ButtonArrayEntity be = buttons.get(i);
            btn.setText(be.title);
            btn.setOnClickListener(getButtonListener(be));
            addView(wfl);
        }
        invalidate();
    }

    private float dpToPixels(int dp) {
        return UtilsKt.Companion.convertDpToPixel(context, dp);
    }

    /**
     * Captures the entity but reads the delegate only when clicked; views that are not
     * CircularProgressButton are ignored.
     */
    private View.OnClickListener getButtonListener(ButtonArrayEntity be) {
        return v -> {
            QAButtonArrayBaseDialog.QAButtonArrayDelegate d = delegate;
            if (d == null || be == null) {
                return;
            }
            if (v instanceof CircularProgressButton) {
                d.onButtonPressed((CircularProgressButton) v, be.title, be.cmd);
            }
        };
    }

    /**
     * Pairs a button's label with an opaque command object that the delegate gets back unchanged
     * on click.
     */
    public static class ButtonArrayEntity {
        public final String title;
        public final Object cmd;

        public ButtonArrayEntity(String buttonTitle, Object buttonCmd) {
            title = buttonTitle;
            cmd = buttonCmd;
        }
    }
}
