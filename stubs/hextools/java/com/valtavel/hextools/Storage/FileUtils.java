// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: reads a whole file (a path, or a content:// or file:// Uri) into bytes.
package com.valtavel.hextools.Storage;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtils {

    /** The file's bytes, or null when it cannot be read. */
    public static byte[] getByteArrayFromFile(Context context, String path) {
        if (path == null) return null;
        try (InputStream in = path.startsWith("content:") || path.startsWith("file:")
                ? context.getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
