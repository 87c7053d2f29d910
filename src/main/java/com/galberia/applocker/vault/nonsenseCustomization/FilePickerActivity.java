/*
 * Supplies the file browser for AddFilesDialog and chooses its start directory. The lifecycle overrides
 * only defer to the superclass.
 */
package com.galberia.applocker.vault.nonsenseCustomization;

import android.os.Bundle;
import android.os.Environment;

import java.io.File;

public class FilePickerActivity extends com.nononsenseapps.filepicker.AbstractFilePickerActivity<File> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple, boolean allowCreateDir, boolean allowExistingFile, boolean singleClick) {
        com.nononsenseapps.filepicker.AbstractFilePickerFragment<File> fileBrowser = new com.nononsenseapps.filepicker.FilePickerFragment();
        // A null startPath falls back to the external storage root; the other options pass through
        // unchanged to setArgs.
        fileBrowser.setArgs(startPath == null ? Environment.getExternalStorageDirectory().getPath() : startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        return fileBrowser;
    }
}
