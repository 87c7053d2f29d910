// Replacement for the NoNonsense file picker: reads the picker's result. Not the real library.
package com.nononsenseapps.filepicker;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    private Utils() {
    }

    // Uris from EXTRA_PATHS, else from the clip data, else the intent's data uri.
    public static List<Uri> getSelectedFilesFromResult(Intent data) {
        List<Uri> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        List<String> paths = data.getStringArrayListExtra(AbstractFilePickerActivity.EXTRA_PATHS);
        ClipData clip = data.getClipData();
        if (paths != null) {
            for (String path : paths) {
                result.add(Uri.parse(path));
            }
        } else if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    result.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            result.add(data.getData());
        }
        return result;
    }

    // A file:// uri names the file directly; a content uri from a FileProvider whose first path
    // segment is a root-path entry carries the absolute path after that segment.
    public static File getFileForUri(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        List<String> segments = uri.getPathSegments();
        StringBuilder path = new StringBuilder();
        for (int i = 1; i < segments.size(); i++) {
            path.append('/').append(segments.get(i));
        }
        return new File(path.length() == 0 ? "/" : path.toString());
    }
}
