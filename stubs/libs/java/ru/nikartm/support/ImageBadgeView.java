// Stand-in for the ImageBadgeView library (ru.nikartm.support), written from the app's callers: an image with a number badge in its top-right corner.
package ru.nikartm.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageBadgeView extends AppCompatImageView {
    private int badgeValue;
    private boolean badgeVisible = true;
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageBadgeView(Context context) {
        this(context, null);
    }

    public ImageBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circle.setColor(Color.RED);
        text.setColor(Color.WHITE);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public void setBadgeValue(int value) {
        badgeValue = value;
        invalidate();
    }

    public void visibleBadge(boolean visible) {
        badgeVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!badgeVisible || badgeValue <= 0) return;
        float r = Math.max(Math.min(getWidth(), getHeight()) / 5f, 8 * getResources().getDisplayMetrics().density);
        float cx = getWidth() - r, cy = r;
        canvas.drawCircle(cx, cy, r, circle);
        String label = badgeValue > 99 ? "99+" : String.valueOf(badgeValue);
        text.setTextSize(r * (label.length() > 2 ? 0.8f : 1.1f));
        canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2, text);
    }
}
