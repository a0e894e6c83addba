// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: reads a QR code from a picture the user picks and returns its text as "data".
package com.valtavel.hextools.Widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

public class HexQRCodeScanner extends Activity {
    private static final int REQUEST_PICTURE = 1;

    /** The scanned text from a RESULT_OK intent. */
    public static String getQRCodeFromResult(Intent data) {
        return data.getStringExtra("data");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        TextView caption = new TextView(this);
        caption.setText(getIntent().getStringExtra("caption"));
        caption.setTextSize(18);
        caption.setGravity(Gravity.CENTER);
        root.addView(caption);
        Button pick = new Button(this);
        pick.setText("Pick a picture of the QR code");
        pick.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "QR code picture"), REQUEST_PICTURE);
        });
        root.addView(pick);
        setContentView(root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        String text = decode(data.getData());
        if (text == null) return; // the screen stays up for another picture
        setResult(RESULT_OK, new Intent().putExtra("data", text));
        finish();
    }

    /** The QR code's text, or null when the picture can't be read or holds none. */
    private String decode(Uri uri) {
        try {
            Bitmap bmp = HexImagePicker.decodeSampled(this, uri, 2000);
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] pixels = new int[w * h];
            bmp.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            return new QRCodeReader().decode(bits, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
