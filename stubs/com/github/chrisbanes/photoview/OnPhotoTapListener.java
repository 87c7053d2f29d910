// Replacement for PhotoView: tap callback with the tap position relative to the photo (0..1).
// Not the real library.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
