package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the MaterialDesign library's floating button (not served by any registry here): a
 * plain button whose face is the drawable it is given, or its text.
 */
public class ButtonFloat extends Button {

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableIcon(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }
}
