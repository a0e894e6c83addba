// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: hands out the app's dialog builder.
package com.valtavel.hextools.Widgets;

import android.content.Context;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class HexAlertDialog {
    /** A Material alert dialog builder; the context's theme must be a MaterialComponents one. */
    public MaterialAlertDialogBuilder getBuilder(Context context) {
        return new MaterialAlertDialogBuilder(context);
    }
}
