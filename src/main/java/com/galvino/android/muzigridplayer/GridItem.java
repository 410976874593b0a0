/*
 * Ripple-effect view for grid cells that stops taking touches while the application's grid mode is
 * EDIT. In that mode both touch methods return false, so the view neither handles nor intercepts
 * the events; in any other mode it behaves as a plain RippleView. Every constructor needs a
 * MainActivity as its context.
 */
package com.galvino.android.muzigridplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.andexert.library.RippleView;

public class GridItem extends RippleView {

    MainActivity mainActivity = null;

    public GridItem(Context context) {
        super(context);
        mainActivity = (MainActivity)context;
    }

    public GridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = (MainActivity)context;
    }

    public GridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mainActivity = (MainActivity)context;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        if (mainActivity.mApp.mGridMode == GalvinoApplication.GridMode.EDIT)
            return false;
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mainActivity.mApp.mGridMode == GalvinoApplication.GridMode.EDIT)
            return false;
		return super.onInterceptTouchEvent(event);
	}
}
