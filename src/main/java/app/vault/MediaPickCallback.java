/*
 * Callback that receives picked media, either as a list of URIs or as a bundle.
 */
package app.vault;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public interface MediaPickCallback {
    void onUrisSelected(List<Uri> uris);

    void onBundleReady(Bundle bundle);
}
