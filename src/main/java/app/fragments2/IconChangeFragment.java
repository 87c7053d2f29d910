/*
 * Lets the user pick one of six launcher icons and applies the choice by enabling one launcher
 * component and disabling the rest through PackageManager. onCreateView builds two lookups keyed
 * by the same icon ids: iconNames maps each id to a component class name, and icons holds the grid
 * entries in display order. A grid tap moves the selected marker to one entry and refreshes the
 * adapter; the apply button is enabled only while that entry's id differs from currentIconId.
 * Applying writes every component state, stores the id in AppPrefs and disables the button again.
 */
package app.fragments2;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.galberia.applocker.R;

import g3.AnalyticsLogger;
import prefs.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IconChangeFragment extends Fragment implements View.OnClickListener {

    /**
     * Icon ids shared by iconNames, the AppIcon entries and the value stored in AppPrefs; they
     * must stay distinct.
     */
    public static int ICON_MAIN_ID = 1;
    public static int ICON_CALCULATOR_ID = 2;
    public static int ICON_CALENDAR_ID = 3;
    public static int ICON_CLOCK_ID = 4;
    public static int ICON_NOTES_ID = 5;
    public static int ICON_WEATHER_ID = 6;

    GridView gridView;
    IconGridAdapter iconAdapter;
    AppCompatButton applyButton;
    /**
     * Grid entries in display order; adapter positions index straight into this list.
     */
    ArrayList<AppIcon> icons = new ArrayList<>();
    String packageName;
    AppPrefs preferences;
    int currentIconId;
    /**
     * Stays null until a grid tap; the apply button starts disabled, so its handler cannot run
     * before this is set.
     */
    AppIcon selectedIcon;

    public static IconChangeFragment newInstance() {
        return new IconChangeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.change_icon_fragment, container, false);

        preferences = AppPrefs.getInstance(getContext());
        // Used only to build component class names; the ComponentName package comes from
        // getPackageName at apply time.
        packageName = "com.galberia.applocker";
        gridView = root.findViewById(R.id.gridView1);
        applyButton = root.findViewById(R.id.btn_apply);

        // Each value is the package name plus a launcher class suffix, e.g. ICON_CALCULATOR_ID
        // maps to the name ending in ".LauncherActivity_Calculator".
        iconNames.put(ICON_MAIN_ID, packageName + ".LauncherActivity_Main");
        iconNames.put(ICON_CALCULATOR_ID, packageName + ".LauncherActivity_Calculator");
        iconNames.put(ICON_CALENDAR_ID, packageName + ".LauncherActivity_Calendar");
        iconNames.put(ICON_CLOCK_ID, packageName + ".LauncherActivity_Clock");
        iconNames.put(ICON_NOTES_ID, packageName + ".LauncherActivity_Notes");
        iconNames.put(ICON_WEATHER_ID, packageName + ".LauncherActivity_Weather");

        icons.add(new AppIcon(getString(R.string.app_name), R.mipmap.ic_launcher, ICON_MAIN_ID));
        icons.add(new AppIcon(getString(R.string.app_name_calculator), R.mipmap.ic_launcher_calculator, ICON_CALCULATOR_ID));
        icons.add(new AppIcon(getString(R.string.app_name_calendar), R.mipmap.ic_launcher_calendar, ICON_CALENDAR_ID));
        icons.add(new AppIcon(getString(R.string.app_name_clock), R.mipmap.ic_launcher_clock, ICON_CLOCK_ID));
        icons.add(new AppIcon(getString(R.string.app_name_notes), R.mipmap.ic_launcher_notes, ICON_NOTES_ID));
        icons.add(new AppIcon(getString(R.string.app_name_weather), R.mipmap.ic_launcher_weather, ICON_WEATHER_ID));

        // If the stored id matches no entry, the loop below marks nothing and the grid shows no
        // check.
        currentIconId = preferences.getCurrentIconId();

        for (AppIcon ai : icons) {
            if (ai.getId() == currentIconId) {
                ai.setMarker(selectedMarker);
            }
        }

        iconAdapter = new IconGridAdapter(getContext());
        gridView.setAdapter(iconAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Marks only the tapped position selected and every other entry unselected, e.g.
                // tapping position 2 checks the calendar icon (id 3) alone.
                int count = icons.size();
                for (int i = 0; i < count; i++) {
                    AppIcon ai = icons.get(i);
                    if (i == position) {
                        ai.setMarker(selectedMarker);
                    } else {
                        ai.setMarker(unselectedMarker);
                    }
                }
                selectedIcon = icons.get(position);

                // Compares with the applied icon, not the previous tap, so tapping the current
                // icon disables the button again.
                updateApplyButton(selectedIcon.getId());

                // Redraws the grid so getView re-reads each marker and moves the check mark.
                iconAdapter.notifyDataSetChanged();
            }
        });

        // Both ids are equal here, so the button starts disabled.
        updateApplyButton(currentIconId);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Enable the launcher alias of the chosen icon and disable all others
                for (Map.Entry<Integer, String> entry : iconNames.entrySet()) {

                    // getKey returns an Integer that is unboxed for this comparison, so ids
                    // compare by value.
                    if (entry.getKey() == selectedIcon.getId()) {

                        // DONT_KILL_APP asks the system not to stop the app's process while the
                        // component state changes.
                        getContext().getPackageManager().setComponentEnabledSetting(
                                new ComponentName(getContext().getPackageName(),
                                        entry.getValue()),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                        Bundle params = new Bundle();
                        params.putString("param_value", selectedIcon.name);
                        AnalyticsLogger.logEvent(getContext(), "event_main_change_icon", params);
                    } else {
                        getContext().getPackageManager().setComponentEnabledSetting(
                                new ComponentName(getContext().getPackageName(),
                                        entry.getValue()),
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                }

                // currentIconId must change before updateApplyButton so that call sees equal ids
                // and disables the button.
                preferences.setCurrentIconId(selectedIcon.getId());
                currentIconId = selectedIcon.getId();
                updateApplyButton(currentIconId);
            }
        });

        return root;
    }

    /**
     * Dims and disables the button when iconId equals the applied id, e.g. 3 and 3; any other id
     * gives full opacity and enables it.
     */
    private void updateApplyButton(int iconId) {
        if (currentIconId == iconId) {
            applyButton.setEnabled(false);
            applyButton.setAlpha(0.5f);
            applyButton.setClickable(false);
        } else {
            applyButton.setEnabled(true);
            applyButton.setAlpha(1F);
            applyButton.setClickable(true);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        AnalyticsLogger.logScreen(getActivity(), "screen_change_app_icon");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Draws icons from the outer fragment's list; getItem and getItemId both return the position
     * itself.
     */
    private class IconGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public IconGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return icons.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View currentView = null;
            final IconViewHolder holder;
            final AppIcon ai = icons.get(position);
            // Inflates and looks up child views only for a new row, storing them in the tag so
            // recycled rows skip findViewById.
            if (convertView == null) {
                currentView = inflater.inflate(R.layout.gird_item_change_icon, null);
                holder = new IconViewHolder();
                // The label id comes from the doki library's R class, so the item layout must use
                // that id.
                holder.label = currentView.findViewById(dev.doubledot.doki.R.id.text);
                holder.iconView = currentView.findViewById(R.id.icon_img);
                holder.checkView = currentView.findViewById(R.id.icon_check);
                currentView.setTag(holder);
            } else {
                currentView = convertView;
                holder = (IconViewHolder) currentView.getTag();
            }
            holder.label.setText(ai.getName());
            // The resource is set at once, then Glide loads the same resource into the view.
            holder.iconView.setImageResource(ai.getIconRes());
            Glide.with(getContext())
                    .load(ai.getIconRes())
                    .into(holder.iconView);
            // Only the entry holding selectedMarker shows a check; all others hide it with GONE.
            if (ai.getMarker() == selectedMarker) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }
            return currentView;
        }
    }

    /**
     * An inner, non-static class so its marker can start from the fragment's unselectedMarker.
     */
    public class AppIcon {
        private int iconRes;
        private int id;
        private String name;
        private int marker = unselectedMarker;

        public AppIcon(String name, int iconRes, int id) {
            this.name = name;
            this.iconRes = iconRes;
            this.id = id;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getMarker() {
            return marker;
        }

        public void setMarker(int marker) {
            this.marker = marker;
        }
    }

    /**
     * Holds a grid row's child views so getView reuses them across recycled rows.
     */
    static class IconViewHolder {
        TextView label;
        ImageView iconView;
        ImageView checkView;
    }

    /**
     * Markers only need to differ; the code compares them for equality and never uses their
     * values.
     */
    private int selectedMarker = 2;
    private int unselectedMarker = 3;

    /**
     * Filled in onCreateView; on apply every entry is written on its own, so the HashMap's
     * iteration order does not change the result.
     */
    Map<Integer, String> iconNames = new HashMap<>();

}
