/*
 * Shows the recycle-bin files returned by VaultDatabase.getRecycledFiles in a RecyclerView,
 * turning cursor rows into MediaFileObject entries only when a position is first read and caching
 * them in items. A tap opens a file, or opens HomeFragment for type 0 entries. A long press starts
 * an action mode whose selected positions drive the delete, restore and properties buttons. Delete
 * and restore go through a ConfirmDialog whose request code (1 or 2) reaches onPositive, which
 * hands a work loop to ExportProgressController; progress is posted back to the main thread, and
 * reaching the total reloads the cursor and ends the action mode. The grid/list choice comes from
 * VaultPreferences, with 3 grid columns in portrait and 5 in landscape.
 */
package app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.gallery.adapter.VaultFilesAdapter;
import app.dialogs.ConfirmDialog;
import app.dialogs.InfoDialog;
import app.vault.ExportProgressController;
import app.vault.FileActions;
import app.vault.MediaPickCallback;
import app.vault.SpacingItemDecoration;
import app.vault.VaultDatabase;
import app.vault.VaultPreferences;
import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import media.MediaFileObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener for adapter clicks, confirm-dialog results, the bottom-bar buttons and
 * parent back-stack changes, and registers itself as the activity's file selector in onCreateView.
 */
public class TrashFragment extends BaseTabbedFragment
        implements VaultFilesAdapter.ItemClickListener, ConfirmDialog.Callback, MediaPickCallback, View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Bottom action bar holding delete, restore and properties; onCreateActionMode makes it
     * visible and resetSelectionState hides it again.
     */
    View menuContainer;
    /**
     * Shown only while exactly one position is selected, which lets onClick read
     * selectedPositions.get(0) for the properties dialog.
     */
    ImageButton propertiesButton;
    VaultPreferences viewSettings;
    Dialog propertiesDialog;

    /**
     * Static, so any code can request a reload; onResume reloads when it is set and then clears
     * it, and onCreateView clears it as well.
     */
    public static boolean needsReload = false;
    /**
     * Assigned only when the attaching context is an Activity, and cast to TabbedActivity.
     */
    private Activity attachedActivity;
    private TabbedActivity tabbedActivity;
    private Toolbar toolbar;
    private VaultDatabase database;
    private VaultFilesAdapter adapter = null;
    /**
     * Row source for the adapter; items always holds exactly one slot per row of the current
     * cursor.
     */
    private Cursor cursor;
    /**
     * Cache of row objects indexed by adapter position; a slot stays null until getItem builds it
     * from the cursor.
     */
    public ArrayList<MediaFileObject> items = new ArrayList<>();
    private ActionMode actionMode;
    /**
     * 1 means delete and 2 means restore; each queued runnable checks this value and does nothing
     * if another action was requested after it.
     */
    private int pendingAction;
    private ConfirmDialog confirmDialog;
    private RecyclerView recyclerView;
    /**
     * Adapter positions in the order they were picked; delete and restore walk them in this same
     * order.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private ExportProgressController fileOperator;
    /**
     * Current state of the select-all toggle in the action-mode menu.
     */
    boolean allSelected = false;
    /**
     * When true, resetSelectionState only hides the bar and drops the action mode, skipping the
     * flag clearing and reload.
     */
    boolean pendingClear = false;
    boolean ready = true;
    /**
     * Position of the most recently opened file.
     */
    private int lastPosition = -1;

    @Override
    public void onPositive(int which) {
        // The which values match the request codes that onClick passes to ConfirmDialog: 1 for
        // delete, 2 for restore. Any other value is ignored.
        switch (which) {
            case 1:
                startDeleteSelected(which);
                break;
            case 2:
                startRestoreSelected(which);
                break;
        }
    }

    /**
     * Nothing needs undoing here, because pendingAction is set only after a positive answer.
     */
    @Override
    public void onNegative(int which) {
    }

    /**
     * This screen adds no files, so picked URIs are ignored.
     */
    @Override
    public void onUrisSelected(List<Uri> uris) {
    }

    @Override
    public void onItemClick(int position) {
        if(getActivity() == null) {
            return;
        }
        // With no action mode a tap opens the item; while selecting, a tap only toggles its
        // selection.
        if (actionMode == null) {
            MediaFileObject item = getItem(position);
            // Type 0 entries do not go to a file viewer. Instead they open HomeFragment with
            // fromTrash=true and their position, and the return skips openItemAt.
            if(item.getType() == 0) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("fromTrash", true);
                bundle.putInt("pos", position);
                ((TabbedActivity) getActivity()).showFragmentWithArgs(new HomeFragment(), bundle);
                return;
            }
            openItemAt(position);
        } else {
            toggleSelection(position);
        }
    }

    @Override
    public void onBundleReady(Bundle bundle) {
    }

    @Override
    public void onItemLongClick(int position) {
        // Long press is the entry point to selection; toggleSelection starts the action mode if
        // none is active.
        toggleSelection(position);
    }

    /**
     * Reads the cache first. For a null slot it moves the cursor to the row, builds the object and
     * stores it, so later calls return the same instance and its selected flag persists. Example:
     * after a load with 4 rows, items is [null, null, null, null]; getItem(2) fills index 2 and
     * leaves the others null. The position must be below items.size().
     */
    public MediaFileObject getItem(int position) {
        if (items.get(position) != null) {
            return items.get(position);
        }
        cursor.moveToPosition(position);
        MediaFileObject file = VaultDatabase.fileFromCursor(cursor);
        // set the file in the list also
        items.set(position, file);
        return file;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity contexts are kept; any other context leaves attachedActivity unchanged.
        if (context instanceof Activity) {
            attachedActivity = (TabbedActivity) context;
        }
    }

    @Override
    public void onBackStackChanged() {
        try {
            // Reloads when the parent back stack has exactly two entries. Exceptions are printed
            // and swallowed, including the IllegalStateException getParentFragmentManager throws
            // when the fragment is not attached.
            if (getParentFragmentManager().getBackStackEntryCount() == 2) {
                loadCursor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_delete_trash_items:
                // Request code 1 returns to onPositive and starts the delete loop.
                confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.text_delete), getString(R.string.delete_info_files), this, 1);
                confirmDialog.show();
                break;
            case R.id.action_restore:
                // Request code 2 returns to onPositive and starts the restore loop.
                confirmDialog = new ConfirmDialog(getActivity(), getString(R.string.text_restore), getString(R.string.restore_summary), this, 2);
                confirmDialog.show();
                break;
            case R.id.action_properties:
                // Uses the first selected position; the properties button is only visible when
                // exactly one item is selected.
                InfoDialog infoDialog = new InfoDialog(getTabbedActivity());
                infoDialog.setMediaFile(getItem(selectedPositions.get(0)));
                showDialogSafely(infoDialog);
                // Kept so onStop can dismiss it.
                propertiesDialog = infoDialog;

                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView != null) {
            // Checks the orientation of the getActivity()
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape uses 5 grid columns, or a list when grid mode is off.
                recyclerView.setLayoutManager((viewSettings.isGridViewEnabledTrash()) ? new GridLayoutManager(getActivity(), 5) : new LinearLayoutManager(getActivity()));
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait uses 3 columns; other orientation values leave the current layout
                // manager in place.
                recyclerView.setLayoutManager((viewSettings.isGridViewEnabledTrash()) ? new GridLayoutManager(getActivity(), 3) : new LinearLayoutManager(getActivity()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the trash_menu entries in the toolbar's menu.
        menu.clear();

        inflater.inflate(R.menu.trash_menu, menu);
        MenuItem item = menu.findItem(R.id.change_view);
        // The icon shows the mode a tap switches to: the list icon while in grid mode, and the
        // grid icon while in list mode.
        item.setIcon(viewSettings.isGridViewEnabledTrash() ? R.drawable.list : R.drawable.grid);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsReload = false;
        tabbedActivity = getTabbedActivity();
        database = VaultDatabase.getInstance(getTabbedActivity());
        fileOperator = new ExportProgressController(getTabbedActivity());
        viewSettings = VaultPreferences.getInstance(tabbedActivity);
        // Makes the activity route file-selection callbacks (MediaPickCallback) to this fragment.
        tabbedActivity.setFileSelector(this);
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.recycler_grid_view, container, false);

        menuContainer = rootView.findViewById(R.id.trash_menu);
        menuContainer.findViewById(R.id.action_delete_trash_items).setOnClickListener(this);
        menuContainer.findViewById(R.id.action_restore).setOnClickListener(this);
        propertiesButton = menuContainer.findViewById(R.id.action_properties);
        propertiesButton.setOnClickListener(this);
        toolbar = rootView.findViewById(R.id.toolbar);
        // Makes this toolbar the action bar, so the options menu from onCreateOptionsMenu is
        // inflated into it.
        tabbedActivity.setSupportActionBar(toolbar);
        toolbar.inflateMenu(R.menu.empty_menu);

        toolbar.setTitle(getString(R.string.recycle_bin_txt));
        rootView.findViewById(R.id.fab).setVisibility(View.GONE);

        recyclerView = rootView.findViewById(R.id.gridView);
        // Closing the old cursor means the next loadCursor fails its "same count" shortcut,
        // because that check requires an open cursor. With adapter set to null, it builds a new
        // adapter for the new RecyclerView.
        if (cursor != null) cursor.close();
        adapter = null;
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);


        // Grid span follows the current orientation: 5 in landscape, 3 otherwise, matching
        // onConfigurationChanged.
        GridLayoutManager gridLayoutManager;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager = new GridLayoutManager(getActivity(), 5);
        } else {
            gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        }

        // These repeat the settings above; the later low drawing-cache quality replaces the high
        // one set earlier.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        recyclerView.addItemDecoration(new SpacingItemDecoration(3));
        // In list mode the grid manager built above is left unused.
        RecyclerView.LayoutManager layoutManager = !viewSettings.isGridViewEnabledTrash() ? new LinearLayoutManager(getActivity()) : gridLayoutManager;
        recyclerView.setLayoutManager(layoutManager);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up arrow behaves like the system back button.
                tabbedActivity.onBackPressed();

            }
        });
        tabbedActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Paired with the removal in onDestroy so the parent manager does not keep calling this
        // fragment afterwards.
        getParentFragmentManager().addOnBackStackChangedListener(this);
        return rootView;
    }


    @Override
    public void onDestroy() {
        if (getParentFragmentManager() != null)
            getParentFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Flips the stored grid/list preference and then applies it immediately below.
        if (viewSettings.isGridViewEnabledTrash()) {
            viewSettings.setGridViewEnabledTrash(false);
        } else {
            viewSettings.setGridViewEnabledTrash(true);
        }
        int orientation = getResources().getConfiguration().orientation;
        // Same span rule as onCreateView: 5 columns in landscape, 3 otherwise.
        int spanCount = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? 5 : 3;

        // Update icon based on new state
        item.setIcon(viewSettings.isGridViewEnabledTrash()
                ? R.drawable.list
                : R.drawable.grid);

        // Smooth change layout manager
        recyclerView.scheduleLayoutAnimation();
        // A fresh layout manager is set each time, because RecyclerView cannot switch an existing
        // manager between grid and list.
        recyclerView.setLayoutManager(viewSettings.isGridViewEnabledTrash()
                ? new GridLayoutManager(getActivity(), spanCount)
                : new LinearLayoutManager(getActivity())
        );
        recyclerView.invalidate();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when some code set the static flag while this fragment was not resumed.
        if (needsReload) {
            loadCursor();
        }
        needsReload = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Open dialogs are dismissed so they do not stay attached after the fragment stops.
        if (confirmDialog != null)
            confirmDialog.dismiss();
        if (propertiesDialog != null)
            propertiesDialog.dismiss();
    }

    /**
     * Keeps the current cursor when it is still open and the new query has the same row count; the
     * new cursor is closed and nothing is redrawn. Example: 5 cached slots and 5 recycled rows
     * means no change. Otherwise it adopts the new cursor, resets items to one null slot per row,
     * and creates or swaps the adapter. Being synchronized, two calls on this fragment cannot
     * interleave.
     */
    private synchronized void loadCursor() {
        Cursor newCursor = VaultDatabase.getInstance(getActivity()).getRecycledFiles();
        if (cursor != null && !cursor.isClosed() && items.size() == (newCursor.getCount())) {
            newCursor.close();
            return;
        }

        cursor = newCursor;
        items.clear();
        // Null placeholders keep items the same size as the cursor, so getItem can fill each slot
        // on demand.
        items.addAll(Collections.nCopies(cursor.getCount(), null));
        if (adapter == null) {
            adapter = new VaultFilesAdapter(this, this, getTabbedActivity(), cursor);
            recyclerView.setAdapter(adapter);
        } else {
            // notifyDataSetChanged follows the swap so every row is rebound against the new
            // cursor.
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();
        }
    }

    private boolean isFragmentAlive() {
        // The fragment must have a context, be added, and have an activity that is not finishing.
        return (getContext() != null) && isAdded() && (getActivity() != null && !getActivity().isFinishing());
    }

    private void finishActionMode() {
        // With no action mode there is no onDestroyActionMode to reset the selection, so the reset
        // is called directly. Otherwise finishing the mode on the UI thread triggers that reset
        // through the callback.
        if (actionMode == null) {
            resetSelectionState();
        } else {
            tabbedActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionMode.finish();
                }
            });
        }

    }


    private void openItemAt(final int position) {
        if (getContext() == null) {
            return;
        }
        lastPosition = position;
        MediaFileObject fileObject = getItem(position);
        // The file is resolved through the activity, and its extension is passed to
        // FileActions.openFile.
        File path = fileObject.getFile(getActivity());
        openFileWithViewer(fileObject.getExtension(), path);
    }

    /**
     * Ignores an empty selection. It records the delete request, then hands
     * ExportProgressController the selection count as the total, together with the work loop.
     */
    private void startDeleteSelected(int action) {
        if (selectedPositions.size() == 0) {
            return;
        }
        pendingAction = action;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Re-checked inside the runnable so a restore requested in the meantime does not
                // also run this delete.
                if (pendingAction != 1 || selectedPositions.size() == 0) {
                    return;
                }
                int processed = 0;
                // Iterates a copy, so clearing or changing selectedPositions during the loop does
                // not disturb the iteration.
                ArrayList<Integer> positions = new ArrayList<>();
                positions.addAll(selectedPositions);
                for (int position : positions) {
                    processed++;
                    final MediaFileObject file = getItem(position);

                    database.deleteFile(file);
                    // Cancellation is checked after each file, so the file in progress is always
                    // deleted before the loop stops and ends the action mode.
                    if (fileOperator.isCancelled()) {
                        finishActionMode();
                        break;
                    }
                    // When processed reaches the dialog's total, notifyOperationProgress reloads
                    // the list and finishes the action mode.
                    notifyOperationProgress(processed);
                }
                selectedPositions.clear();
            }
        };
        fileOperator.show(selectedPositions.size(), runnable);
    }

    private void clearSelection() {
        // The list is cleared before the size check below, so the properties button always ends
        // hidden here.
        selectedPositions.clear();
        for (MediaFileObject mediaFileObject : items) {
            if (mediaFileObject != null) {
                mediaFileObject.setSelected(false);
            }
        }
        // Selectable is turned off after the redraw request, so the adapter leaves selection mode
        // while the mode itself stays open.
        adapter.notifyDataSetChanged();
        adapter.setSelectable(false);
        // Title format is selected/total, for example "0/7" after clearing 7 items.
        actionMode.setTitle("0/" + items.size());
        if (selectedPositions.size() == 1) {
            propertiesButton.setVisibility(View.VISIBLE);
        } else
            propertiesButton.setVisibility(View.GONE);
    }

    private void resetSelectionState() {
        // Runs on the UI thread because it can be reached from the background loops through
        // finishActionMode.
        tabbedActivity.runOnUiThread(new Runnable() {
            public void run() {
                menuContainer.setVisibility(View.GONE);
                allSelected = false;
                if (pendingClear) {
                    pendingClear = false;
                    actionMode = null;
                    return;
                }
                for (MediaFileObject mediaFileObject : items) {
                    if (mediaFileObject != null) {
                        mediaFileObject.setSelected(false);
                    }
                }
                selectedPositions.clear();
                actionMode = null;
                adapter.setSelectable(false);
                // Refreshes rows so cleared selection flags are redrawn even when the row count
                // did not change.
                reloadCursorAndNotify();
                ready = true;
            }
        });
    }

    private void openFileWithViewer(String name, File path) {
        FileActions.openFile(getActivity(), path, name);
    }

    /**
     * Same as loadCursor, except that when the count is unchanged it still calls notifyItemChanged
     * for every position, so per-row state such as cleared selection marks is rebound.
     */
    private void reloadCursorAndNotify() {
        Cursor newCursor = VaultDatabase.getInstance(getActivity()).getRecycledFiles();
        if (cursor != null && !cursor.isClosed() && items.size() == (newCursor.getCount())) {
            newCursor.close();
            for (int i = 0; i < items.size(); i++) {
                if (adapter != null) {
                    adapter.notifyItemChanged(i);
                }
            }
            return;
        }

        cursor = newCursor;
        items.clear();
        items.addAll(Collections.nCopies(cursor.getCount(), null));
        if (adapter == null) {
            adapter = new VaultFilesAdapter(this, this, getActivity(), cursor);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Mirrors startDeleteSelected with code 2, calling restoreFile for each position instead of
     * deleteFile.
     */
    private void startRestoreSelected(int action) {
        if (selectedPositions.size() == 0) {
            return;
        }
        pendingAction = action;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Skips the work if a delete was requested after this restore was queued.
                if (pendingAction != 2 || selectedPositions.size() == 0) {
                    return;
                }
                int processed = 0;
                ArrayList<Integer> positions = new ArrayList<>();
                positions.addAll(selectedPositions);
                for (int position : positions) {
                    processed++;
                    final MediaFileObject file = getItem(position);

                    database.restoreFile(file);
                    if (fileOperator.isCancelled()) {
                        finishActionMode();
                        break;
                    }
                    // Restores also finish through notifyOperationProgress when processed equals
                    // the dialog total.
                    notifyOperationProgress(processed);
                }
                selectedPositions.clear();
            }
        };
        fileOperator.show(selectedPositions.size(), runnable);
    }

    /**
     * Selects every position from 0 to size-1, including slots not yet built from the cursor. Only
     * already built objects get their flag set. Example: with 4 items the title becomes "4/4", and
     * the properties button shows only when exactly one item exists.
     */
    private void selectAllItems() {
        int position = 0;
        selectedPositions.clear();
        for (MediaFileObject mediaFileObject : items) {
            selectedPositions.add(position++);
            if (mediaFileObject != null) {
                mediaFileObject.setSelected(true);
            }
        }
        adapter.setSelectable(true);
        adapter.notifyDataSetChanged();
        actionMode.setTitle(selectedPositions.size() + "/" + items.size());
        if (selectedPositions.size() == 1) {
            propertiesButton.setVisibility(View.VISIBLE);
        } else
            propertiesButton.setVisibility(View.GONE);
    }

    private void toggleSelection(int position) {
        // The cast requires an AppCompatActivity host for startSupportActionMode.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (actionMode == null) {
            // The first selection starts the action mode, whose onCreateActionMode shows the
            // bottom bar.
            actionMode = activity.startSupportActionMode(new ActionModeCallback());
        }
        MediaFileObject file = getItem(position);
        if (file.isSelected()) {
            file.setSelected(false);
            // The Integer cast removes by value, not by index. Example: with [5, 2] selected,
            // toggling 2 leaves [5], whereas remove(2) would take index 2.
            selectedPositions.remove((Integer) position);
            if (selectedPositions.size() == 1) {
                propertiesButton.setVisibility(View.VISIBLE);
            } else
                propertiesButton.setVisibility(View.GONE);
        } else {
            file.setSelected(true);

            selectedPositions.add(position);
            if (selectedPositions.size() == 1) {
                propertiesButton.setVisibility(View.VISIBLE);
            } else
                propertiesButton.setVisibility(View.GONE);
        }
        if (actionMode != null) {
            // Title shows selected/total, for example "2/9".
            actionMode.setTitle(selectedPositions.size() + "/" + items.size());
        }
        adapter.notifyItemChanged(position);
    }

    private void notifyOperationProgress(final int progress) {
        // Posts to the main looper because the work loops call this off the UI thread, and the
        // dialog and views must be touched there.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // A progress of -101 reloads the list instead of advancing the dialog.
                if (progress == -101) {
                    loadCursor();
                } else {
                    fileOperator.updateProgress(progress);
                }
                // Example: with 3 selected files, the third call passes 3, which equals the total,
                // so the list reloads and the action mode ends, which resets the selection.
                if (fileOperator.dialog != null && progress == fileOperator.dialog.getTotal()) {
                    loadCursor();
                    if (actionMode != null)
                        actionMode.finish();
                }

            }
        });
    }

    private void showDialogSafely(Dialog dialog) {
        // Shows the dialog only while the fragment is alive. It registers the dialog as the
        // activity's current dialog, and any exception from show is swallowed.
        if (isFragmentAlive()) {
            try {
                dialog.show();
                if (getActivity() instanceof TabbedActivity) {
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                }

            } catch (Exception e) {
            }
        }
    }

    //--------------------------/
    //ACTION MODE CALL BACK CLASS
    //-------------------------/
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The bottom bar is visible only for the lifetime of the action mode.
            menuContainer.setVisibility(View.VISIBLE);
            mode.getMenuInflater().inflate(R.menu.secured_files_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.select_all:
                    // The icon and title are swapped before the selection changes, and allSelected
                    // is updated after the selection call.
                    if (allSelected) {
                        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_unslct_all, getActivity().getTheme());
                        item.setTitle("");
                        item.setIcon(drawable);
                        clearSelection();
                        allSelected = false;

                    } else {
                        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_slect_all, getActivity().getTheme());
                        item.setTitle(getString(R.string.slct_all));
                        item.setIcon(drawable);
                        selectAllItems();
                        allSelected = true;

                    }
                    break;
            }
            // Returning false reports the click as not handled.
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is never changed after creation, so false reports no update.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (back, finish() from a loop, or the close button), so
            // selection, bar and adapter are always reset.
            resetSelectionState();
        }
    }


}
