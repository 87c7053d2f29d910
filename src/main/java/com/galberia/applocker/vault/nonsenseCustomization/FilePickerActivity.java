/*
 * Supplies the file browser for p4.a_2 and chooses its start directory. The lifecycle overrides
 * only defer to the superclass.
 */
package com.galberia.applocker.vault.nonsenseCustomization;

import android.os.Bundle;
import android.os.Environment;

import java.io.File;

public class FilePickerActivity extends p4.a_2<File> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected p4.b_2<File> y(String startPath, int mode, boolean newMode, boolean confirmation, boolean allowMultiple, boolean extendStorage) {
        p4.b_2<File> fileBrowser = new d4.a_2();
        // A null startPath falls back to the external storage root; the other options pass through
        // unchanged to i0.
        fileBrowser.i0(startPath == null ? Environment.getExternalStorageDirectory().getPath() : startPath, mode, newMode, confirmation, allowMultiple, extendStorage);
        return fileBrowser;
    }
}
