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

/**
 * Builds two equal-width tabs from the leftTabText and rightTabText attributes, with the left one
 * selected first and filled with the theme's colorPrimary. A click on the unselected tab of an
 * enabled view moves the selection, rotates that tab in over the set duration and reports it to
 * the listener, which must be set before such a click.
 */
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
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
        accent = typedValue.data;
        left = addTab(context, attrText(context, attrs, "leftTabText"), true);
        right = addTab(context, attrText(context, attrs, "rightTabText"), false);
        showSelection();
    }

    /** A string attribute the app's resources declare (declare-styleable FlipTab); no R class is used. */
    private static String attrText(Context context, AttributeSet attrs, String name) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
        String value = a.getString(0);
        a.recycle();
        return value;
    }

    private TextView addTab(Context context, String text, boolean isLeft) {
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        TextView tab = new TextView(context);
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(15);
        tab.setPadding(pad, pad, pad, pad);
        tab.setOnClickListener(v -> onTabClick(isLeft));
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return tab;
    }

    /** The app disables the tabs while a list loads: clicks then do nothing. */
    private void onTabClick(boolean isLeft) {
        if (!isEnabled() || isLeft == leftSelected) return;
        leftSelected = isLeft;
        showSelection();
        TextView clicked = isLeft ? left : right;
        clicked.setRotationY(isLeft ? -90 : 90);
        clicked.animate().rotationY(0).setDuration(duration).start();
        listener.onTabSelected(isLeft, clicked.getText().toString());
    }

    /** Fills the selected tab with the accent colour. */
    private void showSelection() {
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (TextView tab : new TextView[]{left, right}) {
            boolean selected = (tab == left) == leftSelected;
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(radius);
            background.setColor(selected ? accent : Color.TRANSPARENT);
            background.setStroke((int) (radius / 4), accent);
            tab.setBackground(background);
            tab.setTextColor(selected ? Color.WHITE : accent);
        }
    }

    public void setFlipAnimationDuration(int duration) {
        this.duration = duration;
    }

    public void setTabSelectedListener(TabSelectedListener listener) {
        this.listener = listener;
    }
}
