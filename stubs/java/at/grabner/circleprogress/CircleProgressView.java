/*
 * Stand-in for the CircleProgressView library view, which no registry serves: a small working
 * view written from its callers, drawing a ring filled to a value of 0..100.
 */
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float value;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public float getValue() {
        return value;
    }

    /** Moves the ring from its current value to the given one (0..100) over the given time. */
    public void setValueAnimated(float newValue, long animationDuration) {
        ValueAnimator animator = ValueAnimator.ofFloat(value, newValue);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(a -> {
            value = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFF4A5566);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF2FA8E0);
        canvas.drawArc(oval, -90, 360 * value / 100f, false, paint);
    }
}
