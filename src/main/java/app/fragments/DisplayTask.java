/*
 * Runnable that ImagePageFragment queues on the serial executor; it picks the target view for one
 * media item and forwards a GlideLoadTask for it.
 */
package app.fragments;

import android.os.Handler;
import android.widget.ImageView;

import media.MediaFileObject;

class DisplayTask implements Runnable {

    final ImagePageFragment imagePage;
    final MediaFileObject item;

    DisplayTask(ImagePageFragment imagePage,
                MediaFileObject item) {
        this.imagePage = imagePage;
        this.item = item;

    }
    @Override
    public void run() {
        // type 0 goes into the zoomable photo view, everything else into the simple image view
        ImageView v = item.getType() == 0 ? ImagePageFragment.getPhotoView(imagePage) : ImagePageFragment.getSimpleImageView(imagePage);
        // Glide's into() and view changes belong on the main thread, so the load is posted to the
        // host activity's main looper.
        Handler mMainThreadHandler = new Handler(ImagePageFragment.getHostActivity(imagePage).getMainLooper());

        mMainThreadHandler.post(new GlideLoadTask(this, v));

    }
}
