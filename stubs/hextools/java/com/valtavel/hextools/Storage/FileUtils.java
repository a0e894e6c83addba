// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: reads a whole file (a path) into bytes.
package com.valtavel.hextools.Storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtils {

    /** The file's bytes, or null when it cannot be read. */
    public static byte[] getByteArrayFromFile(Context context, String path) {
        try (InputStream in = new FileInputStream(path)) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }
}
