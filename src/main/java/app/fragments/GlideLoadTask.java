/*
 * Main-thread step that loads the item's file through the parent HomeFragment's shared Glide
 * request into the chosen view.
 */
package app.fragments;

import android.widget.ImageView;

class GlideLoadTask implements Runnable {
    final DisplayTask displayTask;
    final ImageView view;

    GlideLoadTask(DisplayTask task, ImageView v) {
        this.displayTask = task;
        this.view = v;
    }

    @Override
    public void run() {
        // Any exception from the cast, file lookup or load is printed and swallowed, so one bad
        // page cannot crash the main thread.
        try {
            ((HomeFragment) displayTask.imagePage.getParentFragment()).imageRequest
                    .load(displayTask.item.getFile(ImagePageFragment.getHostActivity(displayTask.imagePage))).listener(new ImageLoadListener(this)).into(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
