// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: a full-screen picture viewer for a Uri ("data"); the app's "watermark" extra is always false and is not read.
package com.valtavel.hextools.Widgets;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.InputStream;

public class HexImageViewer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("data")))) {
            image.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception ignored) { // an unreadable picture leaves the screen black
        }
        setContentView(image);
    }
}
