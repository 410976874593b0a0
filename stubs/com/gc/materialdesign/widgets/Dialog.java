/*
 * Builds its view in code: a title, a scrolling message that takes the leftover height, and an
 * Accept button. Setting another accept listener replaces the one that dismisses.
 */
package com.gc.materialdesign.widgets;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonFlat;

/**
 * Stand-in for the MaterialDesign library's message dialog (not served by any registry here): a
 * title, a scrolling message and an accept button that dismisses unless given another listener.
 */
public class Dialog extends android.app.Dialog {
    ButtonFlat buttonAccept;

    public Dialog(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        layout.addView(titleView);
        ScrollView scroll = new ScrollView(context);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        scroll.addView(messageView);
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        buttonAccept = new ButtonFlat(context);
        buttonAccept.setText("Accept");
        layout.addView(buttonAccept);
        setContentView(layout);
        setOnAcceptButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public ButtonFlat getButtonAccept() {
        return buttonAccept;
    }

    public void setOnAcceptButtonClickListener(View.OnClickListener listener) {
        buttonAccept.setOnClickListener(listener);
    }
}
