// Stand-in for the SwipeButton library (com.ebanx.swipebtn), written from the app's callers: a track with a thumb the user drags to the end to confirm.
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SwipeButton extends FrameLayout {
    /** The thumb's right edge must pass this share of the width for the swipe to count. */
    private static final float THRESHOLD = 0.8f;
    private final TextView label;
    private final TextView thumb;
    private OnStateChangeListener listener;
    private float downX;

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = context.getResources().getDisplayMetrics().density;
        GradientDrawable track = new GradientDrawable();
        track.setColor(0xFFDDDDDD);
        track.setCornerRadius(28 * dp);
        setBackground(track);

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(16);
        label.setPadding(0, (int) (16 * dp), 0, (int) (16 * dp));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        thumb = new TextView(context);
        thumb.setText("\u00BB");
        thumb.setTextSize(22);
        thumb.setTextColor(Color.WHITE);
        thumb.setGravity(Gravity.CENTER);
        GradientDrawable round = new GradientDrawable();
        round.setColor(0xFF3F51B5);
        round.setCornerRadius(28 * dp);
        thumb.setBackground(round);
        addView(thumb, new LayoutParams((int) (56 * dp), LayoutParams.MATCH_PARENT, Gravity.START));
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float max = getWidth() - thumb.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a swipe (the rest of the gesture then comes here).
                downX = event.getX() - thumb.getTranslationX();
                return event.getX() <= thumb.getTranslationX() + thumb.getWidth();
            case MotionEvent.ACTION_MOVE:
                thumb.setTranslationX(Math.max(0, Math.min(max, event.getX() - downX)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    thumb.setTranslationX(Math.max(0, Math.min(max, event.getX() - downX)));
                boolean done = event.getActionMasked() == MotionEvent.ACTION_UP
                        && thumb.getTranslationX() + thumb.getWidth() >= THRESHOLD * getWidth();
                // Unlike the library's button, which can stay active after a completed swipe and
                // later report false when it turns off, this stub always slides the thumb back to
                // the start and reports only true.
                thumb.animate().translationX(0).setDuration(200).start();
                if (done) listener.onStateChange(true);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
