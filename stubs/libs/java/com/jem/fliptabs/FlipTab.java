// Stand-in for the FlipTabs library (com.jem.fliptabs), written from the app's callers: two side-by-side tabs, one selected, with a flip when the selection changes.
package com.jem.fliptabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FlipTab extends LinearLayout {
    public interface TabSelectedListener {
        void onTabSelected(boolean isLeftTab, String tabTextValue);

        /** Not called here: the app's only implementation is empty. */
        void onTabReselected(boolean isLeftTab, String tabTextValue);
    }

    private final TextView left, right;
    private final int accent;
    private boolean leftSelected = true;
    private int duration;
    private TabSelectedListener listener;

    public FlipTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, tv, true);
        accent = tv.data;
        left = tab(context, attrText(context, attrs, "leftTabText"), true);
        right = tab(context, attrText(context, attrs, "rightTabText"), false);
        show();
    }

    /** A string attribute the app's resources declare (declare-styleable FlipTab); no R class is used. */
    private static String attrText(Context context, AttributeSet attrs, String name) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
        String value = a.getString(0);
        a.recycle();
        return value;
    }

    private TextView tab(Context context, String text, boolean isLeft) {
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        TextView t = new TextView(context);
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(15);
        t.setPadding(pad, pad, pad, pad);
        t.setOnClickListener(v -> onTabClick(isLeft));
        addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return t;
    }

    /** The app disables the tabs while a list loads: clicks then do nothing. */
    private void onTabClick(boolean isLeft) {
        if (!isEnabled() || isLeft == leftSelected) return;
        leftSelected = isLeft;
        show();
        TextView t = isLeft ? left : right;
        t.setRotationY(isLeft ? -90 : 90);
        t.animate().rotationY(0).setDuration(duration).start();
        listener.onTabSelected(isLeft, t.getText().toString());
    }

    /** Fills the selected tab with the accent colour. */
    private void show() {
        float r = 8 * getResources().getDisplayMetrics().density;
        for (TextView t : new TextView[]{left, right}) {
            boolean sel = (t == left) == leftSelected;
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(r);
            bg.setColor(sel ? accent : Color.TRANSPARENT);
            bg.setStroke((int) (r / 4), accent);
            t.setBackground(bg);
            t.setTextColor(sel ? Color.WHITE : accent);
        }
    }

    public void setFlipAnimationDuration(int duration) {
        this.duration = duration;
    }

    public void setTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }
}
