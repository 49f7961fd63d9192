/*
 * Image button that animates its own padding when focus changes. Gaining focus shrinks the padding
 * from a scaled maximum to zero over 500 ms, and losing focus grows it back. Because the image is
 * drawn FIT_XY inside the padding, it appears to grow and shrink. Moving the pointer over the
 * button requests focus, which starts the same animation.
 */
package ru.sytario.common.widget;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import ru.sytario.common.tools.GlobalVar;

public class AnimImage extends ImageButton implements View.OnFocusChangeListener, View.OnHoverListener {
    /**
     * Padding in unscaled units; it passes through GlobalVar.scaleVal before use. A change made
     * through setScalePadding applies from the next focus change, not to the current padding.
     */
    protected int nScalePadding = 18;

    public AnimImage(Context context) {
        this(context, null);
    }

    public AnimImage(Context context, AttributeSet attrs) {
        // Every constructor ends in the four-argument one, so the hover listener is set however
        // the view is built. The setup lines that follow repeat calls that constructor already
        // made.
        this(context, attrs, -301438);

        setFocusable(true);
        setScaleType(ImageView.ScaleType.FIT_XY);

        setOnFocusChangeListener(this);
    }

    public AnimImage(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);

        setFocusable(true);
        setScaleType(ImageView.ScaleType.FIT_XY);

        setOnFocusChangeListener(this);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public AnimImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setScaleType(ImageView.ScaleType.FIT_XY);

        setOnFocusChangeListener(this);
        setOnHoverListener(this);
    }

    public void setScalePadding(int nPadding){
        nScalePadding = nPadding;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        final float density = getResources().getDisplayMetrics().density;

        int max = GlobalVar.scaleVal(nScalePadding);
        // Gaining focus animates from max down to 0, and losing focus animates from 0 up to max. A
        // focused button therefore ends with no padding and the largest image.
        int a = hasFocus ? max : 0;
        int b = hasFocus ? 0 : max;

        final ValueAnimator va = ValueAnimator.ofInt(a, b);
        int mDuration = 500; //in millis
        va.setDuration(mDuration);

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // The same animated value goes on all four sides, so the image shrinks and grows
                // evenly around its centre.
                setPadding(value, value, value, value);
            }
        });

        va.start();
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // Only the enter event matters; the focus it requests then triggers onFocusChange and its
        // animation. Returning false leaves the hover event to the default handling.
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            requestFocus();
        }
        return false;
    }

}
