/*
 * Image button that reads caption and focusImage from its XML attributes into fields for
 * subclasses and package code; the one-argument constructor leaves both null.
 */
package ru.sytario.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ru.sytario.common.R;

public class appleButton extends ImageButton {
    protected String mCcaption;
    protected Drawable      focusImage;

    public appleButton(Context context) {
        super(context);
    }


    public appleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.appleButton, 0, 0);
        try {
            mCcaption = ta.getString(R.styleable.appleButton_caption);
            focusImage = ta.getDrawable(R.styleable.appleButton_focusImage);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading fails.
            ta.recycle();
        }
    }

}
