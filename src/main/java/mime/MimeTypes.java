package mime;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type of a file from its extension (any type when unknown).
 */
public class MimeTypes {

    public static String getMimeType(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot >= 0 && dot < path.length() - 1) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return "*/*";
    }
}
