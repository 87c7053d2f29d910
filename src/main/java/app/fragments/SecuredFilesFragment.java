/*
 * Shows the files of one vault album from a database cursor and runs bulk actions on a selection
 * of them. loadCursor queries the album, resets files to one null per row and hands the cursor to
 * the adapter. getVaultFile then builds row objects lazily and caches them, so files and the
 * cursor are replaced together. A long press, or any tap while selecting, toggles a position and
 * starts an action mode that shows the bottom bar. Import, delete and export each run as a
 * Runnable under ExportProgressController with a count for progress, then end in
 * reloadOnMainThread.
 */
package app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.vault.ExportLocation;
import com.nononsenseapps.filepicker.Utils;

import app.dialogs.ExportDialog;
import app.dialogs.InfoDialog;
import app.dialogs.SecureImageSortDialog;
import app.gallery.adapter.VaultFilesAdapter;
import app.vault.AddFilesDialog;
import app.vault.ExportProgressController;
import app.vault.FileActions;
import app.vault.MediaPickCallback;
import app.vault.MediaStoreHelper;
import app.vault.SpacingItemDecoration;
import app.vault.VaultDatabase;
import app.vault.VaultPreferences;
import media.MediaFileObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The files of one vault album (arguments "albumName" and "id"), the twin of TrashFragment: a grid
 * or list of the album's live files in the chosen sort, an add button, and an action mode whose bar
 * moves the selection to the trash or deletes it, exports it or shows its properties.
 */
public class SecuredFilesFragment extends BaseTabbedFragment
        implements VaultFilesAdapter.ItemClickListener, MediaPickCallback, SecureImageSortDialog.SecureImageSortListener,
        View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    /** One entry per cursor row, filled on first use by getVaultFile. */
    public ArrayList<MediaFileObject> files = new ArrayList<>();
    /**
     * Positions into the current cursor, in the order they were ticked. onDestroyActionMode clears
     * them and setAllSelected rebuilds them.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();
    private TabbedActivity tabbedActivity;
    private VaultDatabase database;
    private VaultPreferences viewSettings;
    private ExportProgressController fileOperator;
    private VaultFilesAdapter adapter;
    /**
     * Replaced by each loadCursor and closed in onDestroyView.
     */
    private Cursor cursor;
    private RecyclerView recyclerView;
    private View menuContainer;
    private View propertiesButton;
    private View addButton;
    private ActionMode actionMode;
    private ExportDialog exportDialog;
    private Dialog currentDialog;
    /**
     * State of the select-all toggle, reset when the action mode ends.
     */
    private boolean allSelected = false;
    /**
     * Mirrors the delete dialog's checkbox and is reset to true each time that dialog opens.
     */
    private boolean moveToRecycle = true;
    /**
     * Read from the "id" argument, or 0 when it is absent. It is used for the query, for imports,
     * for the add dialog and for the image viewer.
     */
    private long albumId;

    /**
     * The position must be within 0..files.size()-1, or files.get throws. On a miss, the cursor
     * moves to that row and the object built from it is stored. Later calls, and selection flags
     * set on the object, therefore see the same instance.
     */
    public MediaFileObject getVaultFile(int position) {
        if (files.get(position) != null) {
            return files.get(position);
        }
        cursor.moveToPosition(position);
        MediaFileObject file = VaultDatabase.fileFromCursor(cursor);
        files.set(position, file);
        return file;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered once per fragment instance and removed in onDestroy, so returning from a
        // screen pushed on top reloads the album.
        getParentFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tabbedActivity = getTabbedActivity();
        database = VaultDatabase.getInstance(tabbedActivity);
        viewSettings = VaultPreferences.getInstance(tabbedActivity);
        fileOperator = new ExportProgressController(tabbedActivity);
        tabbedActivity.setFileSelector(this);
        // Arguments must be set, because this line and the title below dereference them.
        albumId = getArguments().getLong("id", 0L);
        View rootView = inflater.inflate(R.layout.secured_files_view, container, false);

        menuContainer = rootView.findViewById(R.id.secured_menu);
        menuContainer.findViewById(R.id.action_delete).setOnClickListener(this);
        menuContainer.findViewById(R.id.action_export).setOnClickListener(this);
        propertiesButton = menuContainer.findViewById(R.id.action_properties);
        propertiesButton.setOnClickListener(this);
        addButton = rootView.findViewById(R.id.fab);
        addButton.setOnClickListener(this);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getArguments().getString("albumName"));
        tabbedActivity.setSupportActionBar(toolbar);
        tabbedActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabbedActivity.onBackPressed();
            }
        });

        recyclerView = rootView.findViewById(R.id.gridView);
        // With no item animator, notifyItemChanged on a selection toggle redraws the cell at once.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new SpacingItemDecoration(3));
        recyclerView.setLayoutManager(createLayoutManager());
        // Cleared so that loadCursor attaches a new adapter to this new RecyclerView, rather than
        // swapping the cursor into an adapter from a previous view.
        adapter = null;
        loadCursor();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.secured_files_screen_menu, menu);
        MenuItem item = menu.findItem(R.id.change_view);
        item.setIcon(viewSettings.isGridViewEnabledSecureImage() ? R.drawable.list : R.drawable.grid);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.change_view) {
            viewSettings.setGridViewEnabledSecureImage(!viewSettings.isGridViewEnabledSecureImage());
            item.setIcon(viewSettings.isGridViewEnabledSecureImage() ? R.drawable.list : R.drawable.grid);
            // Only the layout manager changes; the adapter keeps its rows.
            recyclerView.setLayoutManager(createLayoutManager());
            return true;
        } else if (item.getItemId() == R.id.sort) {
            SecureImageSortDialog sortDialog = new SecureImageSortDialog();
            // The dialog reports back through its target fragment, which lands in onApply.
            sortDialog.setTargetFragment(this, 0);
            sortDialog.show(getParentFragmentManager(), "sort_dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onApply() {
        // Requeries so the rows follow the sort just applied, then replays the list's layout
        // animation.
        loadCursor();
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public void onBackStackChanged() {
        // Skips the reload while selecting, because a requery could shift rows under the selected
        // positions. It also skips when there is no view, since recyclerView belongs to the view.
        if (getView() != null && actionMode == null) {
            loadCursor();
        }
    }

    @Override
    public void onItemClick(int position) {
        if (getActivity() == null) {
            return;
        }
        // While selecting, a tap toggles the file instead of opening it.
        if (actionMode != null) {
            toggleSelection(position);
            return;
        }
        MediaFileObject item = getVaultFile(position);
        // Type 0, which typeOfExtension gives to images, opens HomeFragment at this position
        // within the album. Other types go to FileActions.openFile with their file and extension.
        if (item.getType() == 0) {
            Bundle bundle = new Bundle();
            bundle.putLong("id", albumId);
            bundle.putInt("pos", position);
            tabbedActivity.showFragmentWithArgs(new HomeFragment(), bundle);
            return;
        }
        FileActions.openFile(getActivity(), item.getFile(getActivity()), item.getExtension());
    }

    @Override
    public void onItemLongClick(int position) {
        toggleSelection(position);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fab) {
            AddFilesDialog addFilesDialog = new AddFilesDialog();
            Bundle args = new Bundle();
            args.putLong("album_id", albumId);
            addFilesDialog.setArguments(args);
            addFilesDialog.show(getParentFragmentManager(), "fragment_edit_name");
            // A failure of the settings tracker is swallowed, since the dialog is already shown.
            try {
                tabbedActivity.getSettingsTracker().onDialogShown();
            } catch (Exception e) {
                // ignore
            }
        } else if (id == R.id.action_delete) {
            showDeleteConfirm();
        } else if (id == R.id.action_export) {
            showExportDialog();
        } else if (id == R.id.action_properties && selectedPositions.size() == 1) {
            InfoDialog infoDialog = new InfoDialog(tabbedActivity);
            infoDialog.setMediaFile(getVaultFile(selectedPositions.get(0)));
            showDialogSafely(infoDialog);
        }
    }

    /** Files picked with the file browser of AddFilesDialog, moved into this album. */
    @Override
    public void onUrisSelected(final List<Uri> uris) {
        // Null or empty picks start no progress dialog.
        if (uris == null || uris.isEmpty()) {
            return;
        }
        final Activity activity = tabbedActivity;
        Runnable importTask = new Runnable() {
            @Override
            public void run() {
                int progress = 0;
                for (Uri uri : uris) {
                    // The count advances for every uri, so a missing or failed file still moves
                    // the bar. For example, with three uris and the second missing, the updates
                    // are 1, 2 and 3.
                    progress++;
                    // Checked before each file, so a cancel takes effect before the next file
                    // starts.
                    if (fileOperator.isCancelled()) {
                        break;
                    }
                    try {
                        File source = Utils.getFileForUri(uri);
                        if (!source.exists()) {
                            fileOperator.updateProgress(progress);
                            continue;
                        }
                        String extension = MediaStoreHelper.getFileExtension(source);
                        // The timestamp becomes the stored name, and the hidden file is named
                        // timestamp plus extension, e.g. 12345 and ".png" give "12345.png".
                        long timestamp = MediaStoreHelper.generateUniqueTimestamp(activity);
                        MediaFileObject file = new MediaFileObject();
                        file.setOldPath(source.getAbsolutePath());
                        file.setDisplayName(source.getName());
                        file.setType(typeOfExtension(extension));
                        file.setFileSize(source.length());
                        // lastModified is in milliseconds and the record keeps seconds, e.g. 1500
                        // ms becomes 1.
                        file.setFileCreatedDate(source.lastModified() / 1000);
                        // The record is saved only if the move succeeded, so a failed move adds no
                        // database row.
                        if (MediaStoreHelper.moveToHiddenFolder(activity, source, timestamp + extension)) {
                            file.setName("" + timestamp);
                            file.setAlbumId(albumId);
                            file.setExtension(extension);
                            database.saveFile(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    fileOperator.updateProgress(progress);
                }
                // Runs after the loop, whether cancelled or not. The reload is posted to the main
                // looper because it touches views and the adapter.
                reloadOnMainThread();
            }
        };
        fileOperator.show(uris.size(), importTask);
    }

    /** A capture or gallery import into this album has finished. */
    @Override
    public void onBundleReady(Bundle bundle) {
        // The bundle's contents are not read; the album is simply reloaded.
        reloadOnMainThread();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is passed on as the export-folder pick, without checking the request code.
        if (resultCode == Activity.RESULT_OK) {
            FileActions.handleExportFolderResult(getContext(), data);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the last dialog shown through showDialogSafely, so it does not outlive the
        // stopped screen.
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor belongs to this view's adapter, so it is closed with the view. The next
        // onCreateView queries a new one.
        if (cursor != null) {
            cursor.close();
        }
        adapter = null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getParentFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * The extension must be non-null and include the dot. It maps to 0 for images, 1 for videos, 2
     * for audio and 4 otherwise; e.g. ".PNG" lowercases to ".png" and gives 0, while ".pdf" gives
     * 4.
     */
    private static int typeOfExtension(String extension) {
        String ext = extension.toLowerCase();
        if (ext.equals(".jpg") || ext.equals(".png") || ext.equals(".jpeg") || ext.equals(".gif") || ext.equals(".bmp")) {
            return 0;
        } else if (ext.equals(".mp3") || ext.equals(".mpa") || ext.equals(".wav") || ext.equals(".wma") || ext.equals(".m4a")) {
            return 2;
        } else if (ext.equals(".mp4") || ext.equals(".mkv") || ext.equals(".mpg") || ext.equals(".mwv") || ext.equals(".mpeg")
                || ext.equals(".3gp") || ext.equals(".amr") || ext.equals(".flv") || ext.equals(".avi")) {
            return 1;
        }
        return 4;
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        // Three columns in portrait, five in landscape.
        int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
        return viewSettings.isGridViewEnabledSecureImage()
                ? new GridLayoutManager(getActivity(), spanCount)
                : new LinearLayoutManager(getActivity());
    }

    private void loadCursor() {
        cursor = database.getFilesCursorInFolder(albumId);
        files.clear();
        // One null slot per row, filled lazily by getVaultFile; e.g. a 4-row cursor gives [null,
        // null, null, null].
        files.addAll(Collections.nCopies(cursor.getCount(), null));
        // The first load for this view attaches a new adapter. Later loads swap the cursor in and
        // rebind all rows.
        if (adapter == null) {
            adapter = new VaultFilesAdapter(this, this, tabbedActivity, cursor);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();
        }
    }

    private void reloadOnMainThread() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // While selecting, finishing the action mode is enough, because
                // onDestroyActionMode reloads. With no view, nothing is touched.
                if (actionMode != null) {
                    actionMode.finish();
                } else if (getView() != null) {
                    loadCursor();
                }
            }
        });
    }

    /**
     * Order follows selectedPositions, i.e. the order in which files were ticked.
     */
    private ArrayList<MediaFileObject> getSelectedFiles() {
        ArrayList<MediaFileObject> selected = new ArrayList<>();
        for (int position : selectedPositions) {
            selected.add(getVaultFile(position));
        }
        return selected;
    }

    /** The box starts ticked: ticked moves the selection to the trash, unticked deletes it for good. */
    private void showDeleteConfirm() {
        // Nothing opens for an empty selection.
        if (selectedPositions.isEmpty()) {
            return;
        }
        // Reset to match the checkbox, which starts ticked on every show.
        moveToRecycle = true;
        showDialogSafely(new AlertDialog.Builder(tabbedActivity)
                .setTitle(getString(R.string.delete_info))
                .setMultiChoiceItems(new String[]{getString(R.string.move_to_recyclebin)}, new boolean[]{true},
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                                moveToRecycle = isChecked;
                            }
                        })
                .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // moveToRecycle is read at the moment OK is pressed.
                        deleteSelected(moveToRecycle);
                    }
                })
                .setNegativeButton(getString(R.string.txt_cancel), null)
                .create());
    }

    private void deleteSelected(final boolean recycle) {
        // Objects are gathered now on the calling thread, so the work below does not read the
        // cursor.
        final ArrayList<MediaFileObject> selected = getSelectedFiles();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int processed = 0;
                for (MediaFileObject file : selected) {
                    processed++;
                    if (recycle) {
                        database.moveFileToRecycleBin(file);
                    } else {
                        database.deleteFile(file);
                    }
                    // Cancellation is checked after each file, so the file in hand is finished
                    // first but its progress is not reported.
                    if (fileOperator.isCancelled()) {
                        break;
                    }
                    fileOperator.updateProgress(processed);
                }
                reloadOnMainThread();
            }
        };
        fileOperator.show(selected.size(), runnable);
    }

    private void showExportDialog() {
        if (selectedPositions.isEmpty()) {
            return;
        }
        // Captured once, so the export acts on the same files the dialog was built with.
        final ArrayList<MediaFileObject> selected = getSelectedFiles();
        exportDialog = new ExportDialog(tabbedActivity, selected);
        exportDialog.setListener(new ExportDialog.Listener() {
            @Override
            public void onExport(ExportLocation exportLocation) {
                exportDialog.dismiss();
                exportSelected(exportLocation, selected);
            }

            @Override
            public void onExportNeedsPermission(ExportLocation exportLocation) {
                exportDialog.dismiss();
                // The folder choice comes back through onActivityResult.
                FileActions.requestExportFolder(SecuredFilesFragment.this);
            }

            @Override
            public void cancel() {
                exportDialog.dismiss();
            }
        });
        showDialogSafely(exportDialog);
    }

    private void exportSelected(final ExportLocation exportLocation, final List<MediaFileObject> selected) {
        try {
            // Stats failures are swallowed, so they cannot stop the export.
            tabbedActivity.getStatsHelper().onExportStarted();
        } catch (Exception e) {
            // ignore
        }
        final Activity activity = tabbedActivity;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int processed = 0;
                for (MediaFileObject file : selected) {
                    processed++;
                    MediaStoreHelper.exportFile(exportLocation, activity, file);
                    if (fileOperator.isCancelled()) {
                        break;
                    }
                    fileOperator.updateProgress(processed);
                }
                reloadOnMainThread();
            }
        };
        fileOperator.show(selected.size(), runnable);
    }

    private void showDialogSafely(Dialog dialog) {
        // Shows only while the fragment is attached to an activity that is not finishing.
        // Otherwise the dialog is dropped, and exceptions from show are swallowed too.
        if (getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show();
                // Remembered here for onStop, and on the host.
                currentDialog = dialog;
                tabbedActivity.setCurrentDialog(dialog);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void toggleSelection(int position) {
        if (actionMode == null) {
            // The first toggle starts the action mode.
            actionMode = tabbedActivity.startSupportActionMode(new ActionModeCallback());
        }
        MediaFileObject file = getVaultFile(position);
        // The object's flag and selectedPositions are kept in step: ticked adds the position,
        // unticked removes it.
        file.setSelected(!file.isSelected());
        if (file.isSelected()) {
            selectedPositions.add(position);
        } else {
            // Cast to Integer, so remove drops the value rather than the element at that index.
            selectedPositions.remove((Integer) position);
        }
        updateSelectionTitle();
        adapter.notifyItemChanged(position);
    }

    /**
     * Rebuilds the selection from scratch: every position 0..n-1 when selecting, none otherwise.
     * This builds every cached object, reading each cursor row once.
     */
    private void setAllSelected(boolean selected) {
        selectedPositions.clear();
        for (int position = 0; position < files.size(); position++) {
            getVaultFile(position).setSelected(selected);
            if (selected) {
                selectedPositions.add(position);
            }
        }
        adapter.setSelectable(selected);
        adapter.notifyDataSetChanged();
        updateSelectionTitle();
    }

    private void updateSelectionTitle() {
        // The properties button shows only for exactly one selected file.
        propertiesButton.setVisibility(selectedPositions.size() == 1 ? View.VISIBLE : View.GONE);
        if (actionMode != null) {
            // The title shows selected over total, e.g. 2 of 10 rows gives "2/10".
            actionMode.setTitle(selectedPositions.size() + "/" + files.size());
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Replaces the add button with the action bar while selecting; onDestroyActionMode
            // swaps them back.
            menuContainer.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            mode.getMenuInflater().inflate(R.menu.secured_files_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False, because nothing in the menu changes after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.select_all) {
                // Each press flips between select-all and clear-all, and the icon shows the new
                // state.
                allSelected = !allSelected;
                item.setIcon(allSelected ? R.drawable.ic_slect_all : R.drawable.ic_unslct_all);
                setAllSelected(allSelected);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets all selection state. The per-file selected flags go with the reload below,
            // which refills files with nulls.
            actionMode = null;
            allSelected = false;
            selectedPositions.clear();
            adapter.setSelectable(false);
            menuContainer.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            if (getView() != null) {
                loadCursor();
            }
        }
    }
}
