/*
 * Lists the device's launchable apps, leaving out this app, in an order set by
 * LockedAppsComparator from the locked-apps map. onViewCreated binds the views and then loads.
 * Loading shows the spinner and builds the shared apps list from a PackageManager query on
 * Schedulers.io(). The observer then creates the adapter and shows the list. The public filter
 * methods rebuild the adapter's items from that list and do nothing until the first load has made
 * an adapter. The vault button opens the albums screen only with all-files access, and otherwise
 * shows a permission dialog.
 */
package com.galberia.applocker;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.SweetDialog;
import app.fragments.VaultAlbumsFragment;
import app.locker.store.AppConfig;
import app.resources.AppListAdapter;
import app.resources.LockedAppsComparator;
import app.resources.PermissionHelper;
import io.reactivex.schedulers.Schedulers;
import app.helper.ImageViewerFragment;

import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.database.models.ModelAppBase;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class AppListFragment extends Fragment {


    private RecyclerView recyclerView;

    private View loadingContainer;

    /**
     * Null until a load succeeds. Every public filter method checks it first.
     */
    AppListAdapter adapter;


    private final String tag = "AppListFragment";
    /**
     * Collects the load subscription and is cleared in onDestroyView, after the views it would
     * touch are gone, so a recreated view can load again.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Replaced by a list built on the background thread and later read on the main thread. The
     * same list instance is handed to the adapter.
     */
    private volatile List<ModelAppBase> apps = new ArrayList<>();
    ImageViewerFragment settingsListener;

    public AppListFragment(ImageViewerFragment settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.applist_fragment, container, false);
    }

    /**
     * Dialogs are built and shown only while the fragment is attached to an activity that is not
     * finishing.
     */
    private boolean isActive() {
        return getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Must follow bindViews, because loadApps immediately changes the visibility of
        // recyclerView and loadingContainer.
        loadApps();
    }

    private void bindViews(View view) {
        View vaultButton = view.findViewById(R.id.btn_vault);
        vaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionHelper.hasAllFilesAccess(getContext())) {
                    // Assumes the host context is a TabbedActivity. Any other host makes this cast
                    // throw.
                    TabbedActivity activity = (TabbedActivity) getContext();
                    activity.showFragmentWithArgs(new VaultAlbumsFragment(), null);
                } else {
                    showPermissionDialog();
                }
            }
        });
        recyclerView = view.findViewById(R.id.rv);

        loadingContainer = view.findViewById(R.id.loading_container);
    }

    /**
     * The Callable always returns true, so onSuccess always builds a fresh adapter over apps.
     * onError is empty, so after a failed load the loading view stays shown.
     */
    private SingleObserver<Boolean> createLoadObserver() {
        return new SingleObserver<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onSuccess(Boolean loaded) {
                if (loaded) {
                    adapter = new AppListAdapter(apps, getActivity(), settingsListener);
                    recyclerView.setAdapter(adapter);
                    updateState(States.SHOW_APPS);
                }
            }

            @Override
            public void onError(Throwable e) {
            }
        };
    }

    private void loadApps() {
        updateState(States.LOADING_APPS);
        // The spinner is shown before this check, so with no activity it stays visible and nothing
        // loads.
        if (getActivity() == null) return;
        String packageName = getActivity().getPackageName();
        PackageManager packageManager = getActivity().getPackageManager();
        // The package name and PackageManager are read on the calling thread before the Callable
        // is handed to Single.fromCallable. The chain is then given Schedulers.io() and the main thread and finished
        // with the observer from createLoadObserver.
        Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Results are one entry per launcher activity, so an app with two launcher
                // activities is listed twice.
                List<ResolveInfo> launcherActivities = packageManager.queryIntentActivities(mainIntent, 0);
                // A fresh list, so a reload neither appends to the previous results nor changes
                // the list that the filters and the adapter read on the main thread.
                List<ModelAppBase> loaded = new ArrayList<>();
                for (int i = 0; i < launcherActivities.size(); i++) {
                    ResolveInfo info = launcherActivities.get(i);
                    if (!info.activityInfo.packageName.equalsIgnoreCase(packageName)) {//not add current app package
                        ModelAppBase app = new ModelAppBase();
                        app.setAppName(info.activityInfo.loadLabel(packageManager).toString());
                        app.setAppPackage(info.activityInfo.packageName);
                        loaded.add(app);
                    }
                }
                // Sorting happens here, before the list is shown, so the adapter receives it
                // already ordered.
                Collections.sort(loaded, new LockedAppsComparator(AppConfig.getInstance(getActivity()).getAppDao().getAllApps()));
                apps = loaded;
                return true;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(createLoadObserver());
    }

    /**
     * Only these two states exist. Both need the views from bindViews.
     */
    private void updateState(States state) {
        if (state == States.LOADING_APPS) {
            recyclerView.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
        } else if (state == States.SHOW_APPS) {
            recyclerView.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private void showPermissionDialog() {
        if (!isActive()) return;
        final SweetDialog sweetDialog = new SweetDialog(getContext());
        sweetDialog.setTitleText(getString(R.string.permission_required))
                .setBody(getString(R.string.permission_description_all_files))
                .setWarningIcon()
                .setContentAlignment(2)
                .setCancelText(getString(R.string.cancel))
                .setConfirmText(getString(R.string.allow))
                .setListener(new SweetDialog.SweetDialogListener() {
                    @Override
                    public void onConfirm() {
                        PermissionHelper.requestAllFilesAccess(getActivity(), 2600);
                        sweetDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        sweetDialog.dismiss();
                    }
                });
        showDialog(sweetDialog);
    }

    /**
     * Any exception from show() is swallowed. A TabbedActivity host is told about the dialog that
     * is now showing.
     */
    private void showDialog(Dialog dialog) {
        if (isActive()) {
            try {
                dialog.show();
                if (getActivity() instanceof TabbedActivity) {
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Puts the full, unfiltered list back into the adapter and scrolls to the top.
     */
    public void refreshAdapter() {
        if (adapter == null || recyclerView == null || apps == null) return;
        adapter.updateItems(apps);
        recyclerView.scrollToPosition(0);
    }

    public void filterApps(String query) {
        // An empty or null query goes through resetItems in showAllApps, not updateItems.
        if (query == null || query.isEmpty()) {
            showAllApps();
            return;
        }
        
        if (adapter == null || recyclerView == null || apps == null) return;
        // The match is a case-insensitive substring of the app name, so "cam" matches both
        // "Camera" and "Webcam".
        query = query.toLowerCase();
        List<ModelAppBase> filteredList = new ArrayList<>();
        for (ModelAppBase app : apps) {
            if (app.getAppName().toLowerCase().contains(query)) {
                filteredList.add(app);
            }
        }
        adapter.updateItems(filteredList);
        recyclerView.scrollToPosition(0);
    }

    public void filterLockedApps() {
        if (adapter == null || recyclerView == null || apps == null) return;
        HashMap<String, ModelAppBase> lockedAppsMap = AppConfig.getInstance(getActivity().getApplicationContext()).getAppDao().getAllApps();
        List<ModelAppBase> filteredList = new ArrayList<>();
        for (ModelAppBase app : apps) {
            String packageName = app.getAppPackage();
            if (lockedAppsMap != null && lockedAppsMap.containsKey(packageName)) {
                filteredList.add(app);
            }
        }
        adapter.updateItems(filteredList);
        recyclerView.scrollToPosition(0);
    }

    public void showAllApps() {
        // Unlike the other filters, there is no null check on apps here, and resetItems is used.
        if (adapter == null || recyclerView == null) return;
        adapter.resetItems(apps);
        recyclerView.scrollToPosition(0);
    }

    /**
     * Redraws one app's row after its custom settings were saved.
     */
    public void refreshApp(String packageName) {
        if (adapter == null) return;
        adapter.refreshApp(packageName);
    }

    public void setQuery(String query) {
        if (adapter == null || recyclerView == null || apps == null) return;
        // Delegates to the adapter's own filtering and, unlike filterApps, leaves the scroll
        // position alone.
        adapter.filterBy(query);
    }

    private enum States {
        LOADING_APPS,
        SHOW_APPS
    }
}
