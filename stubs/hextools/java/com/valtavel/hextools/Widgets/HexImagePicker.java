// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: lets the user pick a picture and returns it scaled down as a JPEG file ("data" = path, "extension").
package com.valtavel.hextools.Widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Also the (window-less) activity that runs the system picker; the manifest declares it. */
public class HexImagePicker extends Activity {
    /** Any picture the system picker offers. */
    public static final int MODE_ALL = 0;
    private static final int REQUEST_PICK = 1;
    private static final int MAX_SIDE = 1600;

    /** A profile photo. */
    public static void selectProfilePicture(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, HexImagePicker.class), requestCode);
    }

    /** A picture for the fragment. The callers pass (MODE_ALL, true, true, false); none of them changes anything here. */
    public static void openImagePicker(Fragment fragment, int requestCode, int mode, boolean compress, boolean option2, boolean option3) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), HexImagePicker.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Select picture"), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent result = null;
        if (resultCode == RESULT_OK) {
            try {
                result = copy(data.getData());
            } catch (Exception ignored) {
            }
        }
        setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }

    /** Re-encodes the picked picture, scaled down, as a JPEG in the cache dir. */
    private Intent copy(Uri uri) throws Exception {
        Bitmap bmp = decodeSampled(this, uri, 2 * MAX_SIDE);
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bmp.getWidth(), bmp.getHeight()));
        if (scale < 1f)
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);

        File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
        return new Intent().putExtra("data", file.getAbsolutePath()).putExtra("extension", "jpg");
    }

    /** Decodes the picture halved as often as needed to bring its longer side to at most limit pixels. */
    static Bitmap decodeSampled(Context context, Uri uri, int limit) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > limit) options.inSampleSize *= 2;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
