// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: a small "please wait" dialog with a spinner and a message.
package com.valtavel.hextools.Widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class HexProgressDialog extends Dialog {
    private final TextView message;

    public HexProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        message = new TextView(context);
        message.setPadding(pad, 0, 0, 0);
        message.setTextSize(16);
        root.addView(message);
        setContentView(root);
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (RuntimeException e) { // the activity went away
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (RuntimeException e) { // the window is already gone
        }
    }
}
