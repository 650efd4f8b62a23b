/*
 * Stand-in for the loading-button library's CircularProgressButton, which no registry serves: a
 * small working button written from its callers. While animating it hides its text and draws a
 * spinning arc; reverting brings the hidden text back.
 */
package com.apachat.loadingbutton.core.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatButton;

public class CircularProgressButton extends AppCompatButton {

    private final Paint spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean animating;
    private float paddingProgress;
    private float initialCorner;
    private CharSequence initialText;
    private float angle;

    public CircularProgressButton(Context context) {
        super(context);
        spinnerPaint.setStyle(Paint.Style.STROKE);
    }

    public void setInitialCorner(float corner) {
        initialCorner = corner;
    }

    public void setSpinningBarWidth(float width) {
        spinnerPaint.setStrokeWidth(width);
    }

    public void setPaddingProgress(float padding) {
        paddingProgress = padding;
    }

    public void setSpinningBarColor(int color) {
        spinnerPaint.setColor(color);
    }

    public void saveInitialState() {
        initialText = getText();
    }

    /** The initial state has no separate look here: nothing to hide. */
    public void hideInitialState() {
    }

    public void startAnimation() {
        if (!animating) {
            saveInitialState();
            setText("");
            animating = true;
            invalidate();
        }
    }

    public void stopAnimation() {
        animating = false;
        invalidate();
    }

    public void startMorphRevertAnimation() {
        revertAnimation();
    }

    /** Back to the button: the text hidden by startAnimation comes back. */
    public void revertAnimation() {
        animating = false;
        if (getText().length() == 0 && initialText != null) {
            setText(initialText);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating) {
            float size = Math.min(getWidth(), getHeight()) - 2 * paddingProgress - spinnerPaint.getStrokeWidth();
            oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
            canvas.drawArc(oval, angle, 270, false, spinnerPaint);
            angle = (angle + 10) % 360;
            postInvalidateOnAnimation();
        }
    }
}
