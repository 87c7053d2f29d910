/*
 * Lists the vault's albums in a RecyclerView and lets the user open, create, rename, delete and
 * export albums and import picked files into them. The album list is read from VaultDatabase,
 * sorted by the saved preference and handed to AlbumAdapter as one shared list that later
 * refreshes clear and refill in place. Import, export and delete jobs go to
 * ExportProgressController.show with a total count and a Runnable. Export and delete report
 * progress through sendProgress to a main-looper handler that updates the tracker and the affected
 * row, while import updates the tracker directly. selectedIndex is shared state written by the
 * option menus and read by the dialogs, the workers and the handler, so it must be set before any
 * of them runs. SD-card sources found during import are remembered and finished off later through
 * the permission dialogs and onActivityResult.
 */
package app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import app.dialogs.AlbumSortDialog;
import app.dialogs.ConfirmDialog;
import app.dialogs.ExportDialog;
import app.gallery.adapter.AlbumAdapter;
import app.vault.AddFilesDialog;
import app.vault.ExportProgressController;
import app.vault.FileActions;
import app.vault.FileSelectionListener;
import vault.SnackbarHelper;
import app.vault.SpacingItemDecoration;
import app.vault.VaultDatabase;
import app.vault.VaultPreferences;
import app.vault.MediaStoreHelper;
import com.bumptech.glide.Glide;
import media.MediaFileObject;
import media.MediaFolder;
import ui.progress.LoadTask;
import mime.MimeTypes;
import app.util.ToastUtil;
import com.nononsenseapps.filepicker.Utils;
import com.galberia.applocker.vault.ExportLocation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment listing the vault's albums.
 */
public class VaultAlbumsFragment extends BaseTabbedFragment implements
        ConfirmDialog.Callback,
        FileSelectionListener,
        AlbumAdapter.AlbumActionListener,
        AlbumSortDialog.AlbumSortListener,
        View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    private RecyclerView albumList;
    /**
     * Stays null until the first refreshAlbums call, which uses that null to decide between
     * building the adapter and reloading its data.
     */
    private AlbumAdapter adapter = null;
    private VaultPreferences settings;
    private VaultDatabase database;
    private FloatingActionButton fabAdd;
    private AddFilesDialog addFilesDialog;
    private ConfirmDialog alertDialog;
    private Dialog dialog;
    private ExportProgressController progressTracker;
    /**
     * The same list object is given to AlbumAdapter, so after the adapter exists it is only
     * cleared and refilled, never reassigned.
     */
    private ArrayList<MediaFolder> albums;
    /**
     * Source paths of imported files that sit on the SD card, or paths restored in onBundleReady;
     * onActivityResult walks them after access is granted.
     */
    private ArrayList<String> nonDeletePaths;
    private AlbumSortDialog sortFragment;
    private Toolbar toolbar;
    private TabbedActivity tabbedActivity;
    /**
     * Row index shared by the options menu, the create/rename dialog, export and the progress
     * handler; -1 makes showCreateFolderDialog create a new album instead of renaming.
     */
    private int selectedIndex = 0;
    private final int gridSpanLandscape = 3;
    private final int gridSpanPortrait = 2;
    /**
     * Set by the import task when any source is on the SD card; the post-import UI step then calls
     * refreshSdCardAccess and resets it to false.
     */
    private boolean importedFromSdCard = false;
    /**
     * Request id given to the permission ConfirmDialog and matched again in onPositive.
     */
    private int permissionRequestCode = 455;
    /**
     * Stays -1 until an import finds an SD-card file (sets 4) or onBundleReady restores it;
     * onActivityResult touches media records only when it is 0 or 1.
     */
    private int mediaType = -1;

    /**
     * Runs on the main looper, so list and tracker updates from worker threads arrive here as
     * message what values sent by sendProgress.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int progress = msg.what;
            // A value of -1 is dropped entirely, so neither the tracker nor the list sees it.
            if (progress != -1) {
                // The workers send -101 when they notice cancellation; the selected folder is
                // reloaded from the database so its row shows the files already processed, and the
                // value is then passed on to the tracker like any other.
                if (progress == -101) {
                    long albumId = albums.get(selectedIndex).getId();
                    MediaFolder folder = database.getFolderById(albumId);
                    albums.set(selectedIndex, folder);
                    adapter.notifyItemChanged(selectedIndex);
                }
                progressTracker.updateProgress(progress);
                // Runs when the value just passed in equals what getTotalCount reports afterwards;
                // the row is removed if the folder has no recycled files left, otherwise it is
                // reloaded and redrawn.
                if (progress == progressTracker.getTotalCount()) {
                    long albumId = albums.get(selectedIndex).getId();
                    if (database.getRecycledFileCountInFolder(albumId) <= 0) {
                        albums.remove(selectedIndex);
                        adapter.notifyItemRemoved(selectedIndex);
                    } else {
                        MediaFolder folder = database.getFolderById(albumId);
                        albums.set(selectedIndex, folder);
                        adapter.notifyItemChanged(selectedIndex);
                    }
                }
            }
            return true;
        }
    });

    /**
     * True only when the fragment is attached, has a host activity and that activity is not
     * finishing; showDialog and showPermissionDialog check it before showing anything.
     */
    private boolean isActivityAlive() {
        return getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Uses the selected album's getFileCount() as the total handed to the tracker; when it is zero
     * the export is skipped and the stats helper is not told.
     */
    private void exportAlbum(final ExportLocation location) {
        if (albums.get(selectedIndex).getFileCount() == 0) {
            return;
        }
        getTabbedActivity().getStatsHelper().onExportStarted();
        Runnable exportTask = new Runnable() {
            @Override
            public void run() {
                ArrayList<MediaFileObject> files = database.getFilesInFolder(albums.get(selectedIndex).getId());
                // The files are exported in the reverse of the order getFilesInFolder returns
                // them.
                Collections.reverse(files);
                int progress = 0;
                for (int i = 0; i < files.size(); i++) {
                    // Without an activity the file is skipped and progress is not advanced, but
                    // the loop keeps going through the rest.
                    if (getActivity() == null) {
                        continue;
                    }
                    // Cancellation is checked before each move and again after it; only the second
                    // check sends -101, because a file was just moved and the row needs reloading.
                    if (progressTracker.isCancelled()) {
                        break;
                    }
                    progress++;
                    MediaFileObject file = files.get(i);
                    MediaStoreHelper.exportFile(location, getActivity(), file);
                    if (progressTracker.isCancelled()) {
                        sendProgress(-101);
                        break;
                    }
                    // Sends the running count, so three files report 1, 2 and 3.
                    sendProgress(progress);
                }
                // The full reload is posted after the loop whether it finished or was cancelled.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshAlbums();
                    }
                });
            }
        };
        // The task does its UI work only through uiHandler and the posted refresh, never by
        // touching views directly.
        progressTracker.show(albums.get(selectedIndex).getFileCount(), exportTask);
    }

    /**
     * Stores the row first because every option below, and the dialogs they open, read
     * selectedIndex instead of the position argument.
     */
    private void showFolderOptions(int position) {
        selectedIndex = position;
        String[] options = getResources().getStringArray(R.array.folder_options);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(albums.get(selectedIndex).getName());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Option 0 opens the create/rename dialog (which renames here, since selectedIndex
                // is a real row), 1 opens the delete dialog, 2 starts export, and any other index
                // does nothing.
                if (which != 0) {
                    if (which != 1) {
                        if (which != 2) {
                            return;
                        }
                        // An album whose getFileCount() is zero has nothing to export, so no dialog
                        // opens.
                        if (albums.get(selectedIndex).getFileCount() == 0) {
                            return;
                        }
                        // The loading indicator stays up while the file list is read on a new
                        // thread, then the post back to the main looper dismisses it and opens the
                        // export dialog.
                        final LoadTask loadTask = LoadTask.show(getActivity(), true, false);
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                final ArrayList<MediaFileObject> files = database.getFilesInFolder(albums.get(selectedIndex).getId());
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadTask.dismiss();
                                        showExportDialog(files);
                                    }
                                });
                            }
                        };
                        thread.start();
                        return;
                    }
                    showDeleteDialog(position);
                } else {
                    showCreateFolderDialog();
                }
            }
        });
        // Kept in the dialog field so onStop can dismiss it.
        dialog = builder.create();
        showDialog(dialog);
    }

    /**
     * When getFileCount() is zero the folder is deleted at once, but only if it holds no recycled
     * files; otherwise an error dialog explains the files must go first. A non-empty album is
     * emptied file by file, and its folder record is deleted after the last file unless one of its
     * files waits in the recycle bin.
     */
    private void deleteItem(int position, final boolean move) {
        long albumId = albums.get(position).getId();
        if (albums.get(position).getFileCount() == 0) {
            if (database.getRecycledFileCountInFolder(albumId) > 0) {
                showDeleteFirstError();
                return;
            }
            if (database.deleteFolder(albumId)) {
                albums.remove(position);
                adapter.notifyItemRemoved(position);
            }
            return;
        }
        Runnable deleteTask = new Runnable() {
            @Override
            public void run() {
                ArrayList<MediaFileObject> files = database.getFilesInFolder(albums.get(position).getId());
                int progress = 0;
                for (MediaFileObject file : files) {
                    if (progressTracker.isCancelled()) {
                        sendProgress(-101);
                        break;
                    }
                    // move true sends each file to the recycle bin; false deletes it outright.
                    if (move) {
                        database.moveFileToRecycleBin(file);
                    } else {
                        database.deleteFile(file);
                    }
                    progress++;
                    sendProgress(progress);
                }
                if (!progressTracker.isCancelled() && database.getRecycledFileCountInFolder(albumId) <= 0) {
                    database.deleteFolder(albumId);
                }
            }
        };
        // The total comes from a fresh query on the calling thread, so it matches the folder's
        // contents when the job starts.
        progressTracker.show(database.getFilesInFolder(albumId).size(), deleteTask);
    }

    private void showDeleteDialog(final int position) {
        // A one-element array lets the anonymous listeners share the checkbox state; it starts
        // checked, so Delete moves to the recycle bin unless the user unticks it.
        final boolean[] options = new boolean[]{true};
        dialog = new AlertDialog.Builder(tabbedActivity)
                .setTitle(getString(R.string.delete_info))
                .setMultiChoiceItems(new String[]{getString(R.string.move_to_recyclebin)}, options,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                options[which] = isChecked;
                            }
                        })
                .setPositiveButton(getString(R.string.text_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem(position, options[0]);
                    }
                })
                .setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        showDialog(dialog);
    }

    /**
     * One dialog serves both create and rename: with selectedIndex -1 it starts empty and creates,
     * otherwise it is prefilled with the album's name and renames that album.
     */
    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.txt_create_title));
        final EditText input = new EditText(getActivity());
        if (selectedIndex != -1) {
            input.setText(albums.get(selectedIndex).getName());
        }
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
                // Names that fail isValidFileName are rejected with a toast and the dialog's
                // result is dropped.
                if (!MediaStoreHelper.isValidFileName(name)) {
                    MediaStoreHelper.showToast(getActivity(), getString(R.string.not_emppty), null);
                    return;
                }
                if (selectedIndex == -1) {
                    // folderExists is checked in both branches, so a rename is refused whenever
                    // folderExists reports the typed name, the same as a create.
                    if (database.folderExists(name)) {
                        MediaStoreHelper.showToast(getActivity(), getString(R.string.already_exists), null);
                        return;
                    }
                    MediaFolder folder = new MediaFolder(name);
                    database.saveFolder(folder);
                    // A new folder reloads and re-sorts the whole list, while a rename only
                    // redraws its own row.
                    refreshAlbums();
                } else {
                    if (database.folderExists(name)) {
                        MediaStoreHelper.showToast(getActivity(), getString(R.string.already_exists), null);
                        return;
                    }
                    albums.get(selectedIndex).setName(name);
                    database.saveFolder(albums.get(selectedIndex));
                    adapter.notifyItemChanged(selectedIndex);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
        showDialog(dialog);
    }

    /**
     * Shows nothing on a detached or finishing host; on success the dialog is registered with
     * TabbedActivity, and any exception from showing it is swallowed.
     */
    private void showDialog(Dialog dialog) {
        if (isActivityAlive()) {
            try {
                dialog.show();
                if (getActivity() instanceof TabbedActivity) {
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Uses id 435, which onPositive turns into an SD-card access request with the same code, so
     * the result lands in the 435 branch of onActivityResult. It cannot be cancelled, so the user
     * must pick a button.
     */
    private void showAlertDialog(String message) {
        alertDialog = new ConfirmDialog(getActivity(),
                getString(R.string.txt_allert),
                message,
                this,
                435,
                getString(R.string.txt_ok),
                getString(R.string.txt_cancel));
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void showExportDialog(final ArrayList<MediaFileObject> files) {
        // An empty file list or a missing context means no export dialog is shown.
        if (getContext() == null || files.isEmpty()) {
            return;
        }
        final ExportDialog exportDialog = new ExportDialog(getContext(), files);
        exportDialog.setListener(new ExportDialog.Listener() {
            @Override
            public void onExport(ExportLocation location) {
                exportDialog.dismiss();
                exportAlbum(location);
            }

            @Override
            public void onExportNeedsPermission(ExportLocation location) {
                exportDialog.dismiss();
                showAlertDialog(getString(R.string.can_export_sdcard));
            }

            @Override
            public void cancel() {
                exportDialog.dismiss();
            }
        });
        showDialog(exportDialog);
        try {
            // Failures while notifying the settings tracker are ignored so they cannot undo the
            // dialog already shown.
            getTabbedActivity().getSettingsTracker().onDialogShown();
        } catch (Exception e) {
            // ignore
        }
    }

    private void showDeleteFirstError() {
        dialog = new AlertDialog.Builder(tabbedActivity)
                .setTitle(R.string.error)
                .setMessage(R.string.delete_filefirst)
                .setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        showDialog(dialog);
    }

    /**
     * Its positive button, matched by permissionRequestCode in onPositive, asks for SD-card access
     * again.
     */
    private void showPermissionDialog() {
        if (isActivityAlive()) {
            alertDialog = new ConfirmDialog(getActivity(),
                    getString(R.string.txt_allert),
                    getString(R.string.some_files_are_imported_from_sd_card_permission_error),
                    this,
                    permissionRequestCode,
                    getString(R.string.grant_permission),
                    getString(R.string.cancel));
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Does nothing without an activity. Later calls refill the shared list in place and notify a
     * full data change; the first call builds the list, the adapter and a layout manager, grid
     * with 3 columns in landscape or 2 in portrait, or linear when grid view is off.
     */
    private void refreshAlbums() {
        if (getActivity() == null) {
            return;
        }
        if (adapter != null) {
            albums.clear();
            albums.addAll(database.getAllFolders());
            sortAlbums();
            adapter.notifyDataSetChanged();
        } else {
            albums = database.getAllFolders();
            sortAlbums();
            adapter = new AlbumAdapter(getActivity(), albums, this, this);
            int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? gridSpanLandscape : gridSpanPortrait;
            albumList.setLayoutManager(settings.isGridViewEnabled()
                    ? new GridLayoutManager(getActivity(), spanCount)
                    : new LinearLayoutManager(getActivity()));
            albumList.setAdapter(adapter);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        showFolderOptions(position);
    }

    @Override
    public void onFilesSelected(final List<Uri> uris, final long albumId) {
        Runnable importTask = new Runnable() {
            @Override
            public void run() {
                nonDeletePaths = new ArrayList<>();
                int progress = 0;
                for (Uri uri : uris) {
                    // The counter advances before the cancel check, so it counts every URI
                    // reached, including ones that fail later.
                    progress++;
                    if (progressTracker.isCancelled()) {
                        break;
                    }
                    try {
                        String path = Utils.getFileForUri(uri).getPath();
                        MediaFileObject file = new MediaFileObject();
                        // The unique timestamp becomes the stored name; with timestamp 123 and
                        // ".png" the hidden file is "123.png" and the record's name is "123".
                        long timestamp = MediaStoreHelper.generateUniqueTimestamp(getActivity());
                        File sourceFile = new File(path);
                        String extension = MediaStoreHelper.getFileExtension(sourceFile);
                        file.setOldPath(path);
                        file.setDisplayName(new File(path).getName());

                        // Extensions are compared case-insensitively, so ".JPG" matches the first
                        // list and gets type 0; an extension in none of the lists gets type 4.
                        if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".png")
                                || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".gif")
                                || extension.equalsIgnoreCase(".bmp")) {
                            file.setType(0);
                        } else if (extension.equalsIgnoreCase(".mp3") || extension.equalsIgnoreCase(".mpa")
                                || extension.equalsIgnoreCase(".wav") || extension.equalsIgnoreCase(".wma")
                                || extension.equalsIgnoreCase(".m4a")) {
                            file.setType(2);
                        } else if (extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".mkv")
                                || extension.equalsIgnoreCase(".mpg") || extension.equalsIgnoreCase(".mwv")
                                || extension.equalsIgnoreCase(".mpeg") || extension.equalsIgnoreCase(".3gp")
                                || extension.equalsIgnoreCase(".amr") || extension.equalsIgnoreCase(".flv")
                                || extension.equalsIgnoreCase(".avi")) {
                            file.setType(1);
                        } else {
                            file.setType(4);
                        }

                        File source = new File(path);
                        file.setFileSize(source.length());
                        // SD-card sources are remembered so their originals can be handled once
                        // access is granted in onActivityResult.
                        if (FileActions.isOnSdCard(getActivity(), source)) {
                            importedFromSdCard = true;
                            nonDeletePaths.add(path);
                            mediaType = 4;
                        }
                        if (source.exists()) {
                            // lastModified is in milliseconds and is stored in whole seconds, e.g.
                            // 5432 becomes 5.
                            file.setFileCreatedDate((source.lastModified() / 1000));
                        } else {
                            // A missing source is counted and skipped, like a failed move.
                            progressTracker.updateProgress(progress);
                            continue;
                        }
                        boolean moved = MediaStoreHelper.moveToHiddenFolder(getActivity(), source, timestamp + extension);
                        // A file that was moved keeps its record; the check at the top of the loop
                        // then stops.
                        if (progressTracker.isCancelled() && !moved) {
                            break;
                        }
                        // When the move fails, progress still counts the file but no database
                        // record is written.
                        if (!moved) {
                            progressTracker.updateProgress(progress);
                            continue;
                        }
                        file.setName("" + timestamp);
                        file.setAlbumId(albumId);
                        file.setExtension(extension);
                        database.saveFile(file);
                        progressTracker.updateProgress(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressTracker.updateProgress(progress);
                    }
                }
                // Refreshes the list on the UI thread, and if any source was on the SD card,
                // refreshes SD-card access once and clears the flag.
                tabbedActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAlbums();
                        if (importedFromSdCard) {
                            FileActions.refreshSdCardAccess(VaultAlbumsFragment.this);
                            importedFromSdCard = false;
                        }
                    }
                });
            }
        };
        progressTracker.show(uris.size(), importTask);
    }

    @Override
    public void onNegative(int id) {
        // ignore
    }

    /**
     * Called by AlbumSortDialog through its target fragment; refreshAlbums re-sorts using the
     * newly saved setting.
     */
    @Override
    public void onApply() {
        refreshAlbums();
        albumList.scheduleLayoutAnimation();
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position < 0) {
            return;
        }
        // Tapping any view except the info view opens the album's files, passing its name and its
        // timestamp as "id"; the info view opens the options menu.
        if (view.getId() != dev.doubledot.doki.R.id.info) {
            MediaStoreHelper.animatePress(view.findViewById(R.id.img));
            long albumId = albums.get(position).getId();
            Bundle args = new Bundle();
            args.putString("albumName", albums.get(position).getName());
            args.putLong("id", albumId);
            SecuredFilesFragment fragment = new SecuredFilesFragment();
            tabbedActivity.showFragmentWithArgs(fragment, args);
        } else {
            showFolderOptions(position);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the 435 request: success is handed to handleSdCardResult, anything else shows
        // a permission error toast.
        if (requestCode == 435) {
            if (resultCode == Activity.RESULT_OK) {
                FileActions.handleSdCardResult(tabbedActivity, data);
            } else {
                ToastUtil.show(getContext(), getString(R.string.sd_card_permission_error), Toast.LENGTH_LONG);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // For other request codes a rejected result brings the permission dialog back; an
            // accepted one starts a thread that updates the media index for each remembered path
            // that still exists.
            if (!FileActions.handleSdCardResult(tabbedActivity, data)) {
                showPermissionDialog();
                return;
            }
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (nonDeletePaths != null) {
                        for (String path : nonDeletePaths) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileActions.updateMediaIndex(tabbedActivity, file);
                            }
                            // Media records are looked up and deleted only for mediaType 0 or 1,
                            // and only when getMediaId does not return -1.
                            if ((mediaType == 0 || mediaType == 1)) {
                                long mediaId = MediaStoreHelper.getMediaId(mediaType, path, tabbedActivity);
                                if (mediaId != -1) {
                                    MediaStoreHelper.deleteMediaRecord(mediaType, mediaId, tabbedActivity);
                                }
                            }
                        }
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public void onBackStackChanged() {
        try {
            // The list is reloaded whenever the parent back stack holds exactly one entry;
            // exceptions such as those from an unattached fragment are logged instead of thrown.
            if (getParentFragmentManager().getBackStackEntryCount() == 1) {
                refreshAlbums();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // ignore
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new layout manager uses the new orientation's span count; orientations other than
        // landscape and portrait leave the current one in place.
        if (getActivity() == null || albumList == null) {
            return;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            albumList.setLayoutManager(settings.isGridViewEnabled()
                    ? new GridLayoutManager(getActivity(), gridSpanLandscape)
                    : new LinearLayoutManager(getActivity()));
            return;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            albumList.setLayoutManager(settings.isGridViewEnabled()
                    ? new GridLayoutManager(getActivity(), gridSpanPortrait)
                    : new LinearLayoutManager(getActivity()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getTabbedActivity() != null) {
            getTabbedActivity().getStatsHelper().onVaultOpened();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_saved_albums, menu);
        MenuItem viewItem = menu.findItem(R.id.change_view);
        // The icon shows the mode the toggle switches to: the list icon while grid view is on, the
        // grid icon while it is off.
        viewItem.setIcon(settings.isGridViewEnabled() ? R.drawable.list : R.drawable.grid);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_albums_list, container, false);
        // a view made again when the back stack returns here gets a new adapter from refreshAlbums
        adapter = null;
        // Assumes the host is a TabbedActivity; settings, database and progressTracker must be set
        // here before refreshAlbums or any job can run.
        tabbedActivity = (TabbedActivity) getActivity();
        tabbedActivity.setFilesListener(this);
        settings = VaultPreferences.getInstance(tabbedActivity);
        database = VaultDatabase.getInstance(getActivity());
        progressTracker = new ExportProgressController(getTabbedActivity());

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.vault));
        tabbedActivity.setSupportActionBar(toolbar);
        setHasOptionsMenu(true);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        fabAdd = rootView.findViewById(R.id.fab);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFilesDialog = new AddFilesDialog();
                addFilesDialog.show(getParentFragmentManager(), "fragment_edit_name");
                try {
                    getTabbedActivity().getSettingsTracker().onDialogShown();
                } catch (Exception e) {
                    // ignore
                }
                // The button is disabled for 200 ms after opening the dialog so a quick second tap
                // cannot open another one.
                fabAdd.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fabAdd.setClickable(true);
                    }
                }, 200);
            }
        });

        albumList = rootView.findViewById(R.id.gridView);
        albumList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down hides the button; scrolling up, or a zero dy, shows it.
                if (dy > 0) {
                    fabAdd.hide();
                } else {
                    fabAdd.show();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        albumList.setHasFixedSize(true);
        // With no item animator, row changes from notifyItemChanged and notifyItemRemoved appear
        // without animation.
        albumList.setItemAnimator(null);
        albumList.setItemViewCacheSize(20);
        albumList.setDrawingCacheEnabled(true);
        albumList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        albumList.addItemDecoration(new SpacingItemDecoration(3));
        // Registered here and removed in onDestroy, so onBackStackChanged only fires while the
        // fragment exists.
        getParentFragmentManager().addOnBackStackChangedListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            // The disk cache is cleared on a new thread, while the memory cache is cleared on the
            // calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(getActivity()).clearDiskCache();
                }
            }).start();
            Glide.get(getActivity()).clearMemory();
        }
        super.onDestroy();
        getParentFragmentManager().removeOnBackStackChangedListener(this);
        tabbedActivity = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.change_view: {
                // Flips the saved grid setting, then rebuilds the layout manager and icon from the
                // new value using the current orientation's span count.
                if (settings.isGridViewEnabled()) {
                    settings.setGridViewEnabled(false);
                } else {
                    settings.setGridViewEnabled(true);
                }
                int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? gridSpanLandscape : gridSpanPortrait;
                item.setIcon(settings.isGridViewEnabled() ? R.drawable.list : R.drawable.grid);
                albumList.scheduleLayoutAnimation();
                albumList.setLayoutManager(settings.isGridViewEnabled()
                        ? new GridLayoutManager(getActivity(), spanCount)
                        : new LinearLayoutManager(getActivity()));
                albumList.invalidate();
                return true;
            }
            case R.id.create_folder:
                // Setting -1 first puts the shared dialog into create mode instead of renaming the
                // last selected album.
                selectedIndex = -1;
                showCreateFolderDialog();
                return true;
            case R.id.sort:
                sortFragment = new AlbumSortDialog();
                // Targeting this fragment is what lets the sort dialog call onApply afterwards.
                sortFragment.setTargetFragment(this, 0);
                sortFragment.show(getParentFragmentManager(), "sortDialogForAlbums");
                return true;
            case R.id.trash:
                // The trash screen opens only when the database reports recycled files; otherwise
                // a snackbar reports that the trash is empty.
                if (VaultDatabase.getInstance(getContext()).getRecycledFileCount() > 0) {
                    TabbedActivity activity = (TabbedActivity) getContext();
                    activity.showFragmentWithArgs(new TrashFragment(), null);
                } else {
                    SnackbarHelper.show(getView(), getString(R.string.trash_is_empty), Snackbar.LENGTH_SHORT);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both stored dialogs are dismissed so neither stays on screen after the fragment stops.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Drops updates once the fragment has no activity; the value travels as the message's what
     * field, so -1 is ignored by uiHandler and -101 reloads the selected row.
     */
    void sendProgress(int progress) {
        if (getActivity() == null) {
            return;
        }
        uiHandler.sendEmptyMessage(progress);
    }

    @Override
    public void onPositive(int id) {
        // The permission dialog's id refreshes SD-card access, and 435 requests access with the
        // same code so onActivityResult can recognise the result.
        if (id == permissionRequestCode) {
            FileActions.refreshSdCardAccess(this);
            return;
        }
        if (id == 435) {
            FileActions.requestSdCardAccess(this, 435);
        }
    }

    @Override
    public void onBundleReady(Bundle bundle) {
        if (bundle != null) {
            nonDeletePaths = bundle.getStringArrayList("non_dlt_paths");
            mediaType = bundle.getInt("type", -1);
            if (bundle.getBoolean("sdcard_no", false)) {
                showPermissionDialog();
            }
        }
        refreshAlbums();
    }

    public void sortAlbums() {
        int sortType = settings.getSortForAlbums();
        // Setting 7 sorts ascending by FILE_COUNT_COMPARATOR and 6 sorts descending; any other value
        // keeps the database order with no layout animation.
        if (sortType != 6) {
            if (sortType != 7) {
                return;
            }
            Collections.sort(albums, MediaFolder.FILE_COUNT_COMPARATOR);
            albumList.scheduleLayoutAnimation();
            return;
        }
        Collections.sort(albums, Collections.reverseOrder(MediaFolder.FILE_COUNT_COMPARATOR));
        albumList.scheduleLayoutAnimation();
    }
}
