// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: lets the user pick a picture and returns it as a file ("data" = path, "extension").
package com.valtavel.hextools.Widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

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

    /** A profile photo, scaled down and stored as JPEG. */
    public static void selectProfilePicture(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, HexImagePicker.class).putExtra("compress", true), requestCode);
    }

    /**
     * A picture for the fragment. The callers pass (true, true, false); only the first is given a
     * meaning here: scale down and store as JPEG. The other two are not acted on.
     */
    public static void openImagePicker(Fragment fragment, int requestCode, int mode, boolean compress, boolean option2, boolean option3) {
        fragment.startActivityForResult(new Intent(fragment.requireContext(), HexImagePicker.class)
                .putExtra("mode", mode).putExtra("compress", compress), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, "Select picture"), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) return;
        Intent result = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                result = copy(data.getData(), getIntent().getBooleanExtra("compress", false));
            } catch (Exception e) {
                Toast.makeText(this, "Could not read that picture", Toast.LENGTH_LONG).show();
            }
        }
        setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
        finish();
    }

    /** Copies (or re-encodes) the picked content into the cache dir. */
    private Intent copy(Uri uri, boolean compress) throws Exception {
        String ext = null;
        String type = getContentResolver().getType(uri);
        if (type != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (ext == null && type != null && type.contains("/")) ext = type.substring(type.indexOf('/') + 1);
        if (ext == null) ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
        if (ext.isEmpty() || ext.equals("jpeg")) ext = "jpg";

        Bitmap bmp = null;
        if (compress) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            o.inJustDecodeBounds = false;
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 2 * MAX_SIDE) o.inSampleSize *= 2;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in, null, o);
            }
            if (bmp == null) throw new IllegalArgumentException("not a picture");
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bmp.getWidth(), bmp.getHeight()));
            if (scale < 1f)
                bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
            ext = "jpg";
        }

        File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + "." + ext);
        try (OutputStream out = new FileOutputStream(file)) {
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } else {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        }
        return new Intent().putExtra("data", file.getAbsolutePath()).putExtra("extension", ext);
    }
}
