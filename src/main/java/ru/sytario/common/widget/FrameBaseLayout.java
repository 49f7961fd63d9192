/*
 * Frame layout that forwards focus requests and key-down events to an owning fragment, a
 * BaseFragment or an EventsFragmentV4, before its own normal handling.
 */
package ru.sytario.common.widget;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import ru.sytario.common.events.EventsFragmentV4;

public class FrameBaseLayout extends FrameLayout implements Common{
    public BaseFragment owner = null;
    public EventsFragmentV4 owner2 = null;
    public FrameBaseLayout(Context context) {
        super(context);
    }
    public FrameBaseLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public FrameBaseLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean focus() {
        // owner wins when it is set, and owner2 is asked only if owner is null. With neither set
        // the result is false.
        return owner!=null?owner.focus():(owner2!=null&&owner2.focus());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events reach the owners; every other action goes straight to the normal
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        boolean res = false;
        if (owner!=null)
            res = owner.dispatchKeyEvent(event);
        // With both owners set, both receive the event and owner2's result replaces owner's.
        if (owner2!=null)
            res = owner2.dispatchKeyEvent(event);

        // The normal dispatch runs only when no owner consumed the event.
        return res||super.dispatchKeyEvent(event);
    }
}
