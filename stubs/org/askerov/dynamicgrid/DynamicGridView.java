package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Stand-in for the DynamicGrid library's grid (not served by any registry here): in edit mode a
 * drag from one cell to another moves that item to the new place in the adapter.
 */
public class DynamicGridView extends GridView {
    private boolean editMode = false;
    private int dragFrom = INVALID_POSITION;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startEditMode() {
        editMode = true;
    }

    public void stopEditMode() {
        editMode = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!editMode)
            return super.onTouchEvent(event);
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = position;
                break;
            case MotionEvent.ACTION_UP:
                if (dragFrom != INVALID_POSITION && position != INVALID_POSITION && position != dragFrom)
                    ((BaseDynamicGridAdapter) getAdapter()).reorderItems(dragFrom, position);
                dragFrom = INVALID_POSITION;
                break;
        }
        return true;
    }
}
