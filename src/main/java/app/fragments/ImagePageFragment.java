/*
 * Shows one media entry as a pager page. onCreateView reads the page index from the arguments,
 * takes the item from the parent HomeFragment's items list, or builds it from the parent's cursor
 * on the first visit, and then sets up views by item type. Images and videos go through a
 * DisplayTask on the serial executor, which posts a GlideLoadTask back to the main thread. Audio
 * and other files get a static icon instead. Click handlers pass the file to FileActions.openWith.
 * Package-level static accessors let those helper tasks read the private views and activity, which
 * stay null until onCreateView has run.
 */
package app.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import app.vault.FileActions;
import app.vault.SerialExecutor;
import app.vault.VaultDatabase;
import media.MediaFileObject;

import com.bumptech.glide.Glide;
import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

public class ImagePageFragment extends BaseTabbedFragment {



    /**
     * Set in onCreateView, then read by the helper tasks and by openItem when it resolves a file.
     */
    private FragmentActivity hostActivity;
    /**
     * Index into both the parent's items list and its cursor. It stays -1 until onCreateView reads
     * the "pos" argument.
     */
    private int position = -1;
    private PhotoView photoView;
    private ImageView simpleImageView;
    private MediaFileObject item;

    /**
     * These accessors return null for a fragment whose onCreateView has not run yet.
     */
    static PhotoView getPhotoView(ImagePageFragment fragment) {
        return fragment.photoView;
    }

    static FragmentActivity getHostActivity(ImagePageFragment fragment) {
        return fragment.hostActivity;
    }

    static ImageView getSimpleImageView(ImagePageFragment fragment) {
        return fragment.simpleImageView;
    }

    /**
     * The index is stored under "pos" because onCreateView reads it from there. A fragment built
     * without this factory has no arguments, and getInt would then fail.
     */
    public static ImagePageFragment newInstance(int position) {
        final ImagePageFragment fragment = new ImagePageFragment();
        final Bundle args = new Bundle();
        args.putInt("pos", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each call queues a fresh DisplayTask. The executor's queue limit is set to 3 on every call,
     * just before the task is queued.
     */
    private void submitLoad(MediaFileObject item) {
        DisplayTask displayTask = new DisplayTask(this, item);
        SerialExecutor.getInstance().setMaxQueued(3);
        SerialExecutor.getInstance().execute(displayTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        hostActivity = getActivity();
        final View rootView = inflater
                .inflate(R.layout.full_view, container, false);
        // The parent's items list must already have a slot at this index, or get(position) below
        // throws.
        position = getArguments().getInt("pos");


        // The cursor is only used when the items list has no object at this position yet.
        Cursor cursor = ((HomeFragment) getParentFragment()).cursor;

        photoView = rootView.findViewById(R.id.imageview);
        simpleImageView = rootView.findViewById(R.id.simple_img);
        // A tap on the photo shows or hides the parent's controls.
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                ((HomeFragment) getParentFragment()).toggleControls();

            }
        });

        item = null;
        // items works as a cache over the cursor rows. For example, on the first visit to page 5,
        // slot 5 is null, so the cursor moves to row 5 and builds the item. Its path is set to its
        // file's absolute path and it is stored in slot 5. Later visits reuse that same object.
        if (((HomeFragment) getParentFragment()).items.get(position) == null) {
            cursor.moveToPosition(position);
            item = VaultDatabase.fileFromCursor(cursor);
            item.setPath(item.getFile(getContext()).getAbsolutePath());
            ((HomeFragment) getParentFragment()).items.set(position, item);
        } else item = ((HomeFragment) getParentFragment()).items.get(position);

        // While the parent's fullWhileImport flag is set, every item is loaded directly from its
        // stored path into the photo view. This skips the type switch, the executor and every
        // click handler.
        if (((HomeFragment) this.getParentFragment()).fullWhileImport) {
            Glide.with(getContext()).load(new File(item.getPath())).into(photoView);
        } else {


            int type = item.getType();

            // The simple view is hidden by default. Only the audio, other-file and video branches
            // show it, so images appear in the photo view alone.
            simpleImageView.setVisibility(View.GONE);
            switch (type) {

                // audio: static music icon, opens the file on click
                case 2:
                    // Zoom is switched off here. The icon goes into simpleImageView, and both
                    // views open the file when clicked.
                    photoView.setZoomable(false);
                    simpleImageView.setVisibility(View.VISIBLE);
                    simpleImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The item is looked up again at click time rather than captured, so
                            // the handler uses whatever the list holds at this position then.
                            MediaFileObject item = ((HomeFragment) getParentFragment()).items.get(position);
                            openItem(item);
                        }
                    });
                    Glide.with(getActivity())
                            .load(R.drawable.ic_music_file)
                            .into(simpleImageView);

                    photoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MediaFileObject item = ((HomeFragment) getParentFragment()).items.get(position);
                            openItem(item);
                        }
                    });
                    break;
                // other files: generic file icon, opens the file on click
                case 4:
                    photoView.setZoomable(false);
                    simpleImageView.setVisibility(View.VISIBLE);
                    Glide.with(getActivity())
                            .load(R.drawable.ic_other_file_png)
                            .into(simpleImageView);
                    simpleImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MediaFileObject item = ((HomeFragment) getParentFragment()).items.get(position);
                            openItem(item);
                        }
                    });
                    break;
                // image: loaded into the zoomable photo view
                case 0:
                    submitLoad(item);
                    break;

                // video: thumbnail with a play sign, opens the file on click
                case 1:

                    // DisplayTask sends any non-zero type to simpleImageView, so the video's file
                    // is loaded there while the play sign is shown.
                    rootView.findViewById(R.id.vid_sign).setVisibility(View.VISIBLE);
                    simpleImageView.setVisibility(View.VISIBLE);
                    submitLoad(item);
                    simpleImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MediaFileObject item = ((HomeFragment) getParentFragment()).items.get(position);
                            openItem(item);
                        }
                    });
                    break;

            }

        }

        return rootView;
    }

    /**
     * The file is resolved with the host activity as context, and the item's extension is passed
     * as the display-name argument of openWith.
     */
    private void openItem(MediaFileObject item) {
        File file = item.getFile(hostActivity);
        openFile(item.getExtension(), file);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This drops any pending or finished Glide load on the photo view as the page's view is
        // torn down. Any exception from Glide.with or clear is printed and ignored.
        try {
            Glide.with(getActivity())
  .clear(photoView);
        } catch (Exception e) {
            e.printStackTrace();

        }


    }


    @Override
    public void onResume() {
        super.onResume();

    }
    private void openFile(String displayName, File file) {
        FileActions.openWith(hostActivity, file, displayName);

        // The static skipResumeCheck flag is reset to false only after openWith has returned.
        TabbedActivity.skipResumeCheck = false;
    }
}
