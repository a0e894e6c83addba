/*
 * Draws a string passed in the launching intent as a QR code and returns RESULT_OK when the user
 * taps done. onCreate binds both views before calling setQRCode, which writes into the qrcode
 * ImageView. setQRCode has ZXing build a BitMatrix, copies it into an array of black and white
 * pixels and sets that as the image bitmap.
 */
package com.valtavel.cipl.Challan;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valtavel.cipl.R;
import com.valtavel.cipl.UserInformation;

/**
 * Shows the "QRCode" extra as a QR code for another user to scan. The scanning side Base64-decodes
 * what it reads, so the code drawn is the Base64 form of the text.
 */
public class QRCode_Display_Dialog extends AppCompatActivity {

    ImageView qrcode;
    Button done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_display_dialog);
        qrcode = findViewById(R.id.qrcode);
        done = findViewById(R.id.done);
        done.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        // This runs only after qrcode is bound, because setQRCode draws straight into it.
        setQRCode(UserInformation.encodeToBase64(getIntent().getStringExtra("QRCode")));
    }

    public void setQRCode(String text) {
        try {
            // ZXing makes the matrix at least 600 by 600 and larger if the code needs more
            // modules, so the width and height are read back from the matrix rather than assumed.
            BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 600, 600);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            // The fill is row-major, with pixel (i, j) at index j*width+i, which is the layout
            // createBitmap expects when the stride equals the width. In a 600-wide matrix, (3, 2)
            // lands at 1203.
            for (int j = 0; j < height; j++)
                for (int i = 0; i < width; i++)
                    pixels[j * width + i] = bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE;
            qrcode.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
