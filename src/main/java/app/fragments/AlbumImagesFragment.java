/*
 * Lists the media of one type from one device bucket in a selectable grid and moves the chosen
 * items into a vault folder. The media query runs on an RxJava io thread, and its result becomes
 * the items list shown by ImageAdapter. Clicks keep two records in step: the selectedPositions
 * index list and each item's selected flag. Import needs a target folder: one preset by argument,
 * one picked from the saved folders, or a new one. ImportTask then runs under
 * ExportProgressController and moves or copies each file into the hidden folder. It saves a vault
 * row for each file and reports progress through the main looper. On completion two fragments are
 * popped and the activity receives a result bundle.
 */
package app.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.vault.ExportProgressController;
import app.vault.FileActions;
import app.vault.MediaStoreHelper;
import app.vault.SpacingItemDecoration;
import app.vault.VaultDatabase;
import app.util.ToastUtil;
import fileio.FileCopier;
import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import io.reactivex.android.schedulers.AndroidSchedulers;
import media.MediaFileObject;
import media.MediaFolder;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import app.gallery.adapter.ImageAdapter;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AlbumImagesFragment extends BaseTabbedFragment implements ImageAdapter.ItemClickListener {
    /**
     * Indices into items, kept in click order and mirrored by each item's selected flag;
     * collectAndMove resolves them with items.get, so every index must stay below items.size().
     */
    public ArrayList<Integer> selectedPositions = new ArrayList<>();
    private Toolbar toolbar;
    /**
     * True means the menu action will select everything next; onOptionsItemSelected flips it after
     * each use.
     */
    boolean allSelected = true;
    private List<MediaFileObject> items = new ArrayList<>();
    private TabbedActivity tabbedActivity;
    private RecyclerView recyclerView;
    /**
     * Target vault folder; -1 means none has been chosen, so the import button opens the folder
     * chooser instead of importing at once.
     */
    private long folderId = -1;
    /**
     * Media type passed to MediaStoreHelper; in onDetailClick, 0 opens the item in
     * ImageViewerFragment and any other value opens it through FileActions.
     */
    private int type;
    private String bucketId;
    private String albumName;
    private ImageAdapter adapter = null;
    VaultDatabase database;
    /**
     * Cleared as soon as one file on the SD card is copied instead of moved; sent inverted as
     * "sdcard_no".
     */
    boolean canUseSdCard = true;
    ExportProgressController progressTracker = null;
    /**
     * Absolute paths of SD card files that were copied and left in place, sent to the activity as
     * "non_dlt_paths".
     */
    ArrayList<String> nonDeletedPaths = new ArrayList<>();
    /**
     * Set only when the import went through the folder chooser; it selects notifyFilesListener
     * rather than notifyFileSelector on completion.
     */
    private boolean isMoveMode = false;
    private Dialog dialog = null;
    /**
     * When true, onResume pops this fragment instead of restoring the selection; it is reset to
     * false after either branch.
     */
    private boolean pendingRefresh = false;
    /**
     * Holds the media-load subscription so onDestroy can dispose it.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private final ActivityResultLauncher<IntentSenderRequest> folderPicker =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                        }
                    }
            );

    /**
     * For example, 2 of 10 items selected in album "Camera" gives "2/10    Camera".
     */
    private void updateTitle() {
        setTitle(selectedPositions.size() + "/" + items.size() + "    " + albumName);
    }

    /**
     * Checked before showing any dialog, so nothing is shown on a detached fragment or a finishing
     * activity.
     */
    private boolean isActive() {
        return getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Clears the index list and every flag together, then rebinds the whole grid.
     */
    private void deselectAll() {
        selectedPositions.clear();
        for (MediaFileObject mediaFileObject : items) {
            mediaFileObject.setSelected(false);
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    /**
     * The argument keys do not match their contents: "id" carries the type and "name" carries the
     * bucket id. onCreateView reads them back under the same keys.
     */
    public static AlbumImagesFragment newInstance(int type, String bucketId, long albumId, String albumName) {
        Bundle args = new Bundle();
        args.putInt("id", type);
        args.putString("name", bucketId);
        args.putLong("album_id", albumId);
        args.putString("alb_name", albumName);
        AlbumImagesFragment fragment = new AlbumImagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the query on the io scheduler and handles the result on the main thread. A success
     * replaces items and builds a new adapter, so adapter stays null until the first load
     * succeeds. An error keeps the old list and shows a toast.
     */
    private void loadImages(final int type, final String bucketId) {
        Single<List<MediaFileObject>> task = Single.fromCallable(new Callable<List<MediaFileObject>>() {
            @Override
            public List<MediaFileObject> call() {
                return MediaStoreHelper.getMediaItems(type, bucketId, getActivity());
            }
        });

        task.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<List<MediaFileObject>>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Registering the subscription lets onDestroy dispose it so a late result does not
                // touch a destroyed view.
                disposables.add(d);
            }

            @Override
            public void onSuccess(List<MediaFileObject> list) {
                items = list;
                updateTitle();
                adapter = new ImageAdapter(getContext(), items, AlbumImagesFragment.this, AlbumImagesFragment.this);
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                ToastUtil.show(getContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Posts to the main looper so the progress dialog is touched on the main thread whichever
     * thread reports. A value of -1 is ignored, and updates apply only while the controller's
     * dialog exists.
     */
    private void updateProgress(final int progress) {
        if (getActivity() == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (progress != -1) {
                    if (progressTracker.dialog != null) {
                        progressTracker.updateProgress(progress);
                    }
                }
            }
        });
    }

    /**
     * Maps the selected indices to items in selection order. It does nothing when nothing is
     * selected or when there are more selections than items.
     */
    private void collectAndMove() {
        if (selectedPositions.size() == 0 || selectedPositions.size() > items.size()) {
            return;
        }
        ArrayList<MediaFileObject> selectedItems = new ArrayList<>();
        for (Integer pos : selectedPositions) {
            selectedItems.add(items.get(pos));
        }
        startMove(selectedItems);
    }

    /**
     * Records the import start with the stats helper, then hands the task to the progress
     * controller with the file count as the total. onComplete pops two fragments, recording any
     * failure to Crashlytics, and then sends the result bundle. onCancel does nothing.
     */
    private void startMove(ArrayList<MediaFileObject> items) {
        ImportTask task = new ImportTask(items);
        if (getTabbedActivity() != null) {
            getTabbedActivity().getStatsHelper().onImportStarted();
        }
        progressTracker.show(items.size(), task);
        progressTracker.setListener(new ExportProgressController.OperationListener() {
            @Override
            public void onComplete() {
                try {
                    tabbedActivity.popFragments(2);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                Bundle args = new Bundle();
                args.putBoolean("sdcard_no", !canUseSdCard);
                args.putStringArrayList("non_dlt_paths", nonDeletedPaths);
                args.putInt("type", type);
                if (isMoveMode) {
                    tabbedActivity.notifyFilesListener(args);
                } else {
                    tabbedActivity.notifyFileSelector(args);
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Rebuilds the index list as 0 to n-1 in order; for example, 4 items give [0, 1, 2, 3] and the
     * title "4/4".
     */
    private void selectAll() {
        selectedPositions.clear();
        int index = 0;
        for (MediaFileObject mediaFileObject : items) {
            selectedPositions.add(index);
            mediaFileObject.setSelected(true);
            index = index + 1;
        }
        adapter.notifyDataSetChanged();
        updateTitle();
    }

    /**
     * Processes the files one at a time. count is the 1-based position of the current file, so
     * three files report 1, 2 and 3 whether each one succeeds, is skipped or fails. The loop stops
     * early when the fragment detaches or the controller is cancelled.
     */
    private class ImportTask implements Runnable {

        ArrayList<MediaFileObject> files = new ArrayList<>();

        private ImportTask(ArrayList<MediaFileObject> selectedItems) {
            files = selectedItems;
        }

        @Override
        public void run() {
            int count = 0;
            for (MediaFileObject item : files) {
                try {
                    if (getActivity() == null) break;
                    count++;
                    if (progressTracker.isCancelled()) {
                        break;
                    }
                    // The timestamp becomes the item's name and, with the extension appended, the
                    // file name inside the hidden folder.
                    long timestamp = MediaStoreHelper.generateUniqueTimestamp(getActivity());
                    item.setName(timestamp + "");
                    File file = new File(item.getPath());
                    if (file.exists()) {
                        // lastModified is in milliseconds; the vault stores seconds.
                        item.setFileCreatedDate(file.lastModified() / 1000);
                        item.setFileSize(file.length());
                        item.setDisplayName(file.getName());
                    }
                    String ext = MediaStoreHelper.getFileExtension(file);
                    // A missing source file is reported and skipped without a vault row.
                    if (!file.exists()) {
                        // -101 tells the progress controller that the import was cancelled
                        if (progressTracker.isCancelled()) {
                            reportProgress(-101);
                        } else {
                            reportProgress(count);
                        }
                        continue;
                    }
                    // SD card files are copied and the original stays, so its path is recorded and
                    // canUseSdCard is cleared. Other files are moved, and their MediaStore record
                    // is deleted only after a successful move.
                    boolean isSdCard = FileActions.isOnSdCard(getActivity(), file);
                    if (isSdCard) {
                        nonDeletedPaths.add(file.getAbsolutePath());
                        canUseSdCard = false;
                        FileCopier.copy(file, new File(MediaStoreHelper.getHiddenFolderPath(getContext()) + File.separator + timestamp + ext));
                    } else {
                        boolean isSuccess = MediaStoreHelper.moveToHiddenFolder(getActivity(), file, timestamp + ext);
                        if (!isSuccess) {
                            reportProgress(count);
                            continue;
                        }
                        MediaStoreHelper.deleteMediaRecord(type, item.getId(), getActivity().getApplicationContext());
                    }
                    // If saving the row fails after the original has been moved away, restoreFile
                    // brings it back from the vault copy. A media scan broadcast then re-indexes
                    // the original path.
                    try {
                        item.setAlbumId(folderId);
                        item.setExtension(ext);
                        item.setType(type);
                        item.setId(0); // a new vault row: the MediaStore id must not update another row
                        database.saveFile(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!file.exists()) {
                            FileActions.restoreFile(getActivity().getApplicationContext(), item.getFile(getActivity().getApplicationContext()), file);
                            getTabbedActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
                        }
                        reportProgress(count);
                        continue;
                    }
                    // One final report per processed file, sending -101 instead of the count once
                    // cancelled.
                    if (progressTracker.isCancelled()) {
                        reportProgress(-101);
                    } else {
                        reportProgress(count);
                    }
                } catch (Exception e) {
                    reportProgress(count);
                    e.printStackTrace();
                }
            }
        }
    }

    private void setTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Validates the typed name and rejects duplicates with a toast. A valid name saves a new
     * folder, uses the returned id as folderId and starts the import at once.
     */
    private void showCreateFolderDialog() {
        if (getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.txt_create_title));
        final EditText input = new EditText(getActivity());
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                if (!MediaStoreHelper.isValidFileName(name)) {
                    MediaStoreHelper.showToast(getActivity(), getString(R.string.not_emppty), null);
                    return;
                }
                if (database.folderExists(name)) {
                    MediaStoreHelper.showToast(getActivity(), getString(R.string.already_exists), null);
                    return;
                }
                MediaFolder mediaFolder = new MediaFolder(name);
                folderId = database.saveFolder(mediaFolder);
                collectAndMove();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
        showDialogSafely(dialog);
    }

    /**
     * Shows the dialog only while isActive holds and hands it to TabbedActivity as the current
     * dialog; exceptions from show are ignored.
     */
    private void showDialogSafely(Dialog dialog) {
        if (!isActive()) {
            return;
        }
        try {
            dialog.show();
            if (getActivity() instanceof TabbedActivity) {
                ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Toggles the flag and the list together; remove(Integer.valueOf) removes the position by
     * value, because remove(int) would remove by index.
     */
    @Override
    public void onItemClick(final int position) {
        final MediaFileObject mediaFileObject = items.get(position);
        if (mediaFileObject.isSelected()) {
            mediaFileObject.setSelected(false);
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            selectedPositions.add(position);
            mediaFileObject.setSelected(true);
        }
        adapter.notifyItemChanged(position);
        updateTitle();
    }

    /**
     * Type 0 opens the item by its media URI in ImageViewerFragment; other types open the file at
     * its path with its extension.
     */
    @Override
    public void onDetailClick(final int position) {
        if (type == 0) {
            Bundle args = new Bundle();
            args.putString("uri", items.get(position).getMediaUri().toString());
            ((TabbedActivity) getActivity()).showFragmentWithArgs(new ImageViewerFragment(), args);
        } else {
            File file = new File(items.get(position).getPath());
            FileActions.openFile(getActivity(), file, MediaStoreHelper.getFileExtension(file));
        }
    }

    void reportProgress(int progress) {
        updateProgress(progress);
    }


    /**
     * Keeps the same column counts as onCreateView: 5 in landscape, 3 in portrait. Any other
     * orientation keeps the current manager.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() == null) {
            return;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5);
            recyclerView.setLayoutManager(gridLayoutManager);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
            recyclerView.setLayoutManager(gridLayoutManager);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces any inherited menu with the select menu, whose item onOptionsItemSelected toggles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        menu.setGroupVisible(R.id.grp, false);
        inflater.inflate(R.menu.menu_select_unselect, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created here so it exists before any import can start.
        progressTracker = new ExportProgressController(getTabbedActivity());
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.activity_image_detail_class, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        database = VaultDatabase.getInstance(getActivity());
        tabbedActivity = ((TabbedActivity) getActivity());
        tabbedActivity.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        if (tabbedActivity.getSupportActionBar() != null) {
            tabbedActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        view.findViewById(R.id.fab).setVisibility(View.GONE);
        // Ignores taps with no valid selection, and a preset folderId skips the chooser. Otherwise
        // the chooser lists the saved folders plus a final "create new" entry. For example, with 2
        // folders, entry 2 equals folders.size() and opens the create dialog.
        view.findViewById(R.id.btn_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedPositions.isEmpty() || selectedPositions.size() > items.size()) {
                    return;
                }
                if (folderId != -1) {
                    collectAndMove();
                    return;
                }
                isMoveMode = true;
                final ArrayList<MediaFolder> folders = database.getAllFolders();
                CharSequence[] entries = new CharSequence[folders.size() + 1];
                int i = 0;
                for (MediaFolder folder : folders) {
                    entries[i++] = folder.getName();
                }
                entries[folders.size()] = getString(R.string.create_new_fol);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.slct_folder));
                builder.setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == folders.size()) {
                            dialog.cancel();
                            showCreateFolderDialog();
                        } else {
                            folderId = folders.get(which).getId();
                            collectAndMove();
                        }
                    }
                });
                dialog = builder.create();
                showDialogSafely(dialog);
            }
        });

        recyclerView = view.findViewById(R.id.gridView);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        RecyclerView.LayoutManager layoutManager;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(getActivity(), 5);
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 3);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(3));
        // A missing "id" defaults the type to 1, and a missing "album_id" leaves folderId at -1.
        if (getArguments() != null) {
            type = getArguments().getInt("id", 1);
            bucketId = getArguments().getString("name");
            folderId = getArguments().getLong("album_id", -1);
            albumName = getArguments().getString("alb_name");
        }
        loadImages(type, bucketId);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending load from delivering onSuccess after the fragment is
        // destroyed.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing to select until the media load has made the adapter.
        if (getActivity() == null || adapter == null) {
            return true;
        }
        // allSelected false means everything was selected last time, so this tap deselects and
        // resets the item to "select all".
        if (!allSelected) {
            androidx.vectordrawable.graphics.drawable.VectorDrawableCompat drawable = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_slect_all, getActivity().getTheme());
            item.setTitle(getString(R.string.slct_all));
            item.setIcon(drawable);
            deselectAll();
            allSelected = true;
        } else {
            androidx.vectordrawable.graphics.drawable.VectorDrawableCompat drawable = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_unslct_all, getActivity().getTheme());
            item.setTitle(getString(R.string.txt_unslct_all));
            item.setIcon(drawable);
            selectAll();
            allSelected = false;
        }
        return true;
    }

    /**
     * Reapplies each item's flag from selectedPositions so the grid matches the saved indices; any
     * exception is printed and ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (pendingRefresh) {
                tabbedActivity.popFragments(1);
            } else {
                int index = 0;
                for (MediaFileObject item : items) {
                    if (selectedPositions.contains(index)) {
                        item.setSelected(true);
                    } else {
                        item.setSelected(false);
                    }
                    index++;
                }
                updateTitle();
                adapter.notifyDataSetChanged();
            }
            pendingRefresh = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the most recently created dialog so it does not stay up while the fragment is not
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
