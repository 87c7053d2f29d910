// Replacement for the NoNonsense file picker: the picker fragment for local files (hidden files
// left out, directories first, then by name). Not the real library.
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerFragment extends AbstractFilePickerFragment<File> {
    @Override
    protected File getPath(String path) {
        return new File(path);
    }

    @Override
    protected String getFullPath(File path) {
        return path.getPath();
    }

    @Override
    protected String getName(File path) {
        return path.getName();
    }

    @Override
    protected boolean isDir(File path) {
        return path.isDirectory();
    }

    @Override
    protected File getParent(File path) {
        return path.getParentFile();
    }

    @Override
    protected List<File> listFiles(File dir, boolean dirsOnly) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (!file.isHidden() && (!dirsOnly || file.isDirectory())) {
                result.add(file);
            }
        }
        Collections.sort(result, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return result;
    }

    @Override
    protected Uri toUri(File path) {
        return Uri.fromFile(path);
    }
}
