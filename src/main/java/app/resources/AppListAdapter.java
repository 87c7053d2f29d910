/*
 * Backs the RecyclerView of installed apps with a lock switch per row. It keeps three collections:
 * allItems, the full list that filtering searches; items, the rows shown; and lockedApps, a cache
 * of the apps table keyed by package. Binding reads lock state only from that cache. Flipping a
 * switch writes to AppDao, then refreshApp re-reads that one package into the cache and redraws
 * its rows, and only after that is the listener told. resetItems is the only call that reloads the
 * whole cache.
 */
package app.resources;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.database.models.ModelAppBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.fragments2.CustomAppSettingsFragment;
import app.helper.ImageViewerFragment;
import app.locker.store.AppDao;
import app.locker.store.AppConfig;

/**
 * Rows of the app list: icon, name, a lock switch and, for locked apps, a gear that opens the app's
 * custom settings. The switch adds or removes the app in the apps table and tells the host.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    private final Activity activity;
    /**
     * May be null. toggleLock checks it before use.
     */
    private final ImageViewerFragment changeListener;
    private final AppDao appDao;
    /** The list filterBy searches in. */
    private List<ModelAppBase> allItems;
    /** The rows shown. */
    private List<ModelAppBase> items;
    /** Rows of the apps table by package; an app is locked when it has one. */
    private HashMap<String, ModelAppBase> lockedApps;

    public AppListAdapter(List<ModelAppBase> apps, Activity activity, ImageViewerFragment changeListener) {
        this.activity = activity;
        this.changeListener = changeListener;
        this.appDao = AppConfig.getInstance(activity).getAppDao();
        // Copies, so later changes to the caller's list do not alter the rows. filterBy and
        // updateItems can swap items without touching allItems.
        this.allItems = new ArrayList<>(apps);
        this.items = new ArrayList<>(apps);
        loadLockedApps();
    }

    private void loadLockedApps() {
        // getAllApps can return null when nothing is locked. The empty map keeps isLocked and
        // lockedApps.get free of null checks.
        lockedApps = appDao.getAllApps();
        if (lockedApps == null) lockedApps = new HashMap<>();
    }

    /** Shows the given rows; a later filterBy still searches the full list. */
    public void updateItems(List<ModelAppBase> newItems) {
        items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    /** Makes the given list the full list again and shows all of it. */
    public void resetItems(List<ModelAppBase> apps) {
        allItems = new ArrayList<>(apps);
        items = new ArrayList<>(apps);
        loadLockedApps();
        notifyDataSetChanged();
    }

    /** Shows the apps of the full list whose name contains the query, ignoring case. */
    public void filterBy(String query) {
        if (query == null || query.isEmpty()) {
            items = new ArrayList<>(allItems);
        } else {
            // Both sides are lowercased, so "cam" matches "Camera" and "WebCam".
            String q = query.toLowerCase();
            List<ModelAppBase> filtered = new ArrayList<>();
            for (ModelAppBase app : allItems) {
                // Apps with a null name never match a non-empty query.
                if (app.getAppName() != null && app.getAppName().toLowerCase().contains(q)) {
                    filtered.add(app);
                }
            }
            items = filtered;
        }
        notifyDataSetChanged();
    }

    /** Reads one app's row from the apps table again and redraws it. */
    public void refreshApp(String packageName) {
        // Reads the table again rather than guessing, so the cache also picks up a changed custom
        // flag for the gear icon.
        ModelAppBase row = appDao.getAppByPackage(packageName);
        if (row == null) {
            lockedApps.remove(packageName);
        } else {
            lockedApps.put(packageName, row);
        }
        // Does not stop at the first match. Every shown row with that package is redrawn, and a
        // package not in items triggers no redraw.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getAppPackage().equals(packageName)) {
                notifyItemChanged(i);
            }
        }
    }

    public boolean isLocked(String packageName) {
        return lockedApps.containsKey(packageName);
    }

    private void toggleLock(ModelAppBase app) {
        String packageName = app.getAppPackage();
        // Decides from the cache, not the table. refreshApp afterwards brings the cache in line
        // with what was written.
        if (isLocked(packageName)) {
            appDao.deletePackage(packageName);
        } else {
            appDao.insertPackage(packageName);
        }
        refreshApp(packageName);
        // Runs after refreshApp, so the host sees the updated table and row state.
        if (changeListener != null) {
            changeListener.onSettingChanged();
        }
    }

    private void openCustomSettings(ModelAppBase app) {
        // Fresh from the table. Nothing opens when the app is not locked or the host is not a
        // TabbedActivity.
        ModelAppBase row = appDao.getAppByPackage(app.getAppPackage());
        if (row == null || !(activity instanceof TabbedActivity)) return;
        // The name shown in the list is copied onto the table row before the row is handed to the
        // settings fragment.
        row.setAppName(app.getAppName());
        ((TabbedActivity) activity).replaceFragment(CustomAppSettingsFragment.newInstance(row));
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_list, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        final ModelAppBase app = items.get(position);
        holder.name.setText(app.getAppName());
        try {
            // An app uninstalled since the list was loaded gets a blank icon instead of an error.
            holder.icon.setImageDrawable(activity.getPackageManager().getApplicationIcon(app.getAppPackage()));
        } catch (PackageManager.NameNotFoundException e) {
            holder.icon.setImageDrawable(null);
        }
        ModelAppBase row = lockedApps.get(app.getAppPackage());
        boolean locked = row != null;
        // A recycled holder still carries the listener of the app it showed before. Clearing it
        // first keeps setChecked from toggling that other app.
        holder.lockSwitch.setOnCheckedChangeListener(null);
        holder.lockSwitch.setChecked(locked);
        holder.lockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Acts only when the new state differs from the cache, so a switch change that already
            // matches the table does nothing.
            if (isChecked != isLocked(app.getAppPackage())) toggleLock(app);
        });
        holder.customButton.setVisibility(locked ? View.VISIBLE : View.GONE);
        // Short-circuit order matters: row is only dereferenced when locked, and locked means row
        // is non-null.
        holder.customButton.setImageResource(locked && row.isCustomSetting() ? R.drawable.gear_icon_custom : R.drawable.gear_icon);
        holder.customButton.setOnClickListener(v -> openCustomSettings(app));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final SwitchCompat lockSwitch;
        final ImageView customButton;

        AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_app_icon);
            name = itemView.findViewById(R.id.tv_app_name);
            lockSwitch = itemView.findViewById(R.id.sw_lock);
            customButton = itemView.findViewById(R.id.iv_custom_settings);
        }
    }
}
