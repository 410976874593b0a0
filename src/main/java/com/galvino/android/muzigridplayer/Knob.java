/*
 * Turns an image view into a rotary control: dragging around its centre moves an angle between 0
 * and 270 degrees, and onDraw rotates the image by that angle. Each move reports the angle, scaled
 * to 0..max, to the registered KnobListener. setValue sets the angle from outside without
 * notifying the listener or invalidating, and because it scales by max, setMax must come first.
 */
package com.galvino.android.muzigridplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class Knob extends ImageView {

    // Monitored value
    private float angle = 0.0f;
    private float theta_old = 0;

    private KnobListener listener;
    private int min = 0;
    private int max = 100;

    public Knob(Context context) {
        super(context);
        initialize();
    }

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public Knob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public void setMin(int value) {
        min = value;
    }

    public void setMax(int value) {
        max = value;
    }

    public void setValue(int value) {
        // Example: with max 100, a value of 50 gives an angle of 135 degrees.
        angle = value * 270.0f / max;
    }

    // Registers a callback to be invoked when the value of this Knob changes.
    public void setKnobListener(KnobListener listener) {
        this.listener = listener;
    }

    // Get angle value using given points.
    private float getTheta(float x, float y) {
        // Returns the touch direction from the view centre in degrees, with 0 at the right and
        // growing clockwise on screen because y points down. Negative atan2 results are shifted
        // into 180..360, and anything past 270 is held at 270. A touch exactly at the centre makes
        // length 0 and the result NaN, and a NaN delta leaves the orientation at 0.
        float sx = x - (getWidth() / 2.0f);
        float sy = y - (getHeight() / 2.0f);
        float length = (float) Math.sqrt(sx * sx + sy * sy);
        float nx = sx / length;
        float ny = sy / length;
        float theta = (float) Math.atan2(ny, nx);
        final float rad2deg = (float) (180.0 / Math.PI);
        float theta2 = theta * rad2deg;

        if (theta2 < 0)
            return theta2 + 360.0f;
        else if (theta2 > 270)
            return 270;
        else
            return theta2;
    }

    public void initialize() {

        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Get point from touch event.
                float x = event.getX(0);
                // Only the first pointer's position is used.
                float y = event.getY(0);

                float theta = getTheta(x, y);

                // Handle touch event actions
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // A new drag measures from where it starts.
                        theta_old = theta;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        invalidate();
                        // Calculate difference with previous angle.
                        float delta_theta = theta - theta_old;
                        theta_old = theta;

                        // Only the sign of the change counts: each move event turns the knob 3
                        // degrees in that direction, however far the finger travelled.
                        int orientation = 0;

                        if (delta_theta > 0) {
                            orientation = 1;
                        } else if (delta_theta < 0) {
                            orientation = -1;
                        }

                        // Add up most recent angle delta to angle.
                        angle += orientation * 3;
                        // The angle is clamped to 0..270 before it is reported. The int cast
                        // applies to angle before the scaling, so angle 135 with max 100 reports
                        // 135 × 100 / 270 = 50 in integer arithmetic.
                        if (angle > 270) {
                            angle = 270;
                        }
                        if (angle < 0) {
                            angle = 0;
                        }
                        // Notify listener
                        notifyListener((int) angle * max / 270);

                        break;
                    // Another finger going down resets the reference angle to the first pointer's
                    // current direction, so the next move isn't measured against a stale angle.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        theta_old = theta;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }

                return true;
            }
        });
    }

    private void notifyListener(final int arg) {
        if (listener != null) {
            listener.onKnobChanged(arg);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotate current canvas
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        // The image is drawn after the canvas rotation, so it appears turned by angle around the
        // view centre.
        super.onDraw(canvas);
    }

    public interface KnobListener {
        void onKnobChanged(int arg);
    }
}
