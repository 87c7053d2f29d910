/*
 * Callback for picked file Uris with their album id, and for result bundles.
 */
package app.vault;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public interface FileSelectionListener {
    void onFilesSelected(List<Uri> uris, long albumId);
    void onBundleReady(Bundle bundle);
}
