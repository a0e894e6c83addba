// Stand-in for the ImageBadgeView library (ru.nikartm.support), written from the app's callers: an image with a number badge in its top-right corner.
package ru.nikartm.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Draws the badge value as bold white text in a red circle at the top-right corner, only after
 * visibleBadge(true); the radius is a fifth of the smaller side, but at least 8dp.
 */
public class ImageBadgeView extends AppCompatImageView {
    private int badgeValue;
    private boolean badgeVisible;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBadgeValue(int value) {
        badgeValue = value;
        invalidate();
    }

    /** The app hides the badge for a count of 0. */
    public void visibleBadge(boolean visible) {
        badgeVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!badgeVisible) return;
        float r = Math.max(Math.min(getWidth(), getHeight()) / 5f, 8 * getResources().getDisplayMetrics().density);
        float cx = getWidth() - r, cy = r;
        canvas.drawCircle(cx, cy, r, circlePaint);
        textPaint.setTextSize(r * 1.1f);
        canvas.drawText(String.valueOf(badgeValue), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
