// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: a full-screen picture viewer for a Uri ("data"), with an optional watermark.
package com.valtavel.hextools.Widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

public class HexImageViewer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(v -> finish());
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));

        String uri = getIntent().getStringExtra("data");
        Bitmap bmp = uri == null ? null : load(Uri.parse(uri));
        if (bmp != null) image.setImageBitmap(bmp);

        // "watermark": the app passes a boolean (false); a String is drawn as given, true draws the app's name.
        Object mark = getIntent().getExtras() == null ? null : getIntent().getExtras().get("watermark");
        String text = mark instanceof String ? (String) mark
                : Boolean.TRUE.equals(mark) ? getApplicationInfo().loadLabel(getPackageManager()).toString() : null;
        if (text != null && text.length() > 0) {
            TextView wm = new TextView(this);
            wm.setText(text);
            wm.setTextSize(32);
            wm.setTextColor(0x55FFFFFF);
            wm.setRotation(-30);
            root.addView(wm, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
        setContentView(root);
    }

    /** The picture, scaled down to about the screen's size; null when unreadable. */
    private Bitmap load(Uri uri) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            int screen = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            while (screen > 0 && Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= screen) o.inSampleSize *= 2;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, o);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
