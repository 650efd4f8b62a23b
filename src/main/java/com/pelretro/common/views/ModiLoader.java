/*
 * Shows a looping AnimatedVectorDrawable loader as an ImageView. The drawable is only set after
 * the first global layout, and that step starts the animation. Attaching, showLoader and
 * initResources all start it; detaching, hideLoader and destroy stop it and hide the view. The
 * animationRunning flag keeps a running animation from being started twice.
 */
package com.pelretro.common.views;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelretro.common.R;

public class ModiLoader extends AppCompatImageView {

    /**
     * Set only when an AnimatedVectorDrawable really started, and cleared by stopAnimation, so a
     * later start works again.
     */
    private boolean animationRunning = false;

    public ModiLoader(Context context) {
        super(context);
        init();
    }

    public ModiLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ModiLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Before the first global layout there is no drawable yet, so this does nothing and
        // initResources starts the animation instead.
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hideLoader();
    }

    private void init() {
        final ViewTreeObserver vto = getViewTreeObserver();
        // A dead observer can't take listeners; the drawable is then never loaded through this
        // path.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ModiLoader.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    initResources();
                }
            });
        }
    }

    public void destroy() {
        hideLoader();
    }

    public void showLoader() {
        setVisibility(VISIBLE);
        startAnimation();
    }

    public void hideLoader() {
        // GONE also frees the loader's space in the parent layout.
        setVisibility(GONE);
        stopAnimation();
    }

    private void initResources() {
        setImageResource(R.drawable.abc_modiloader);
        startAnimation();
    }

    private void startAnimation() {
        if (animationRunning) return;
        if (this.getDrawable() != null) {
            Drawable drawable = this.getDrawable();
            if (drawable instanceof AnimatedVectorDrawable) {
                ((AnimatedVectorDrawable)drawable).start();
                animationRunning = true;
            }
        }
    }

    private void stopAnimation() {
        AnimatedVectorDrawable d = (AnimatedVectorDrawable) getDrawable();
        if (d != null) {
            d.stop();
            animationRunning = false;
        }
    }
}
