package ru.sytario.mobilelib.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame of one carousel page; idPosition is the index of the slider it shows.
 */
public class PageView extends FrameLayout {
    public int idPosition;

    public PageView(Context context) {
        super(context);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
