// Replacement for the NoNonsense file picker: a small working picker activity that hosts the
// fragment from getFragment and returns the chosen entries as "file://" uri strings in EXTRA_PATHS
// (read them with Utils.getSelectedFilesFromResult). Not the real library.
package com.nononsenseapps.filepicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractFilePickerActivity<T> extends AppCompatActivity
        implements AbstractFilePickerFragment.OnFilePickedListener {
    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    public static final String EXTRA_MODE = "nononsense.intent.MODE";
    public static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";
    public static final String EXTRA_SINGLE_CLICK = "nononsense.intent.SINGLE_CLICK";
    public static final String EXTRA_ALLOW_MULTIPLE = "android.intent.extra.ALLOW_MULTIPLE";
    public static final String EXTRA_ALLOW_EXISTING_FILE = "android.intent.extra.ALLOW_EXISTING_FILE";
    public static final String EXTRA_PATHS = "nononsense.intent.PATHS";
    public static final int MODE_FILE = AbstractFilePickerFragment.MODE_FILE;

    private static final String TAG_FRAGMENT = "filepicker_fragment";

    protected abstract AbstractFilePickerFragment<T> getFragment(String startPath, int mode, boolean allowMultiple,
                                                                 boolean allowCreateDir, boolean allowExistingFile,
                                                                 boolean singleClick);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null) {
            Intent intent = getIntent();
            AbstractFilePickerFragment<T> fragment = getFragment(
                    intent.getStringExtra(EXTRA_START_PATH),
                    intent.getIntExtra(EXTRA_MODE, MODE_FILE),
                    intent.getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false),
                    intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false),
                    intent.getBooleanExtra(EXTRA_ALLOW_EXISTING_FILE, true),
                    intent.getBooleanExtra(EXTRA_SINGLE_CLICK, false));
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, TAG_FRAGMENT)
                    .commit();
        }
    }

    /**
     * A single pick also comes back as a one-entry EXTRA_PATHS list with no data uri set, whereas
     * the real library returns it as the result's data uri; Utils.getSelectedFilesFromResult reads
     * either form.
     */
    @Override
    public void onFilePicked(Uri file) {
        onFilesPicked(Collections.singletonList(file));
    }

    // Uris travel as strings: a file:// Uri object in a result would be refused on N and later.
    @Override
    public void onFilesPicked(List<Uri> files) {
        ArrayList<String> paths = new ArrayList<>();
        for (Uri file : files) {
            paths.add(file.toString());
        }
        Intent result = new Intent();
        result.putExtra(EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(EXTRA_ALLOW_MULTIPLE, false));
        result.putStringArrayListExtra(EXTRA_PATHS, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
