package com.galberia.applocker.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galberia.applocker.AppListFragment;
import com.galberia.applocker.R;
import com.galberia.applocker.intruders.IntrudersListFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import app.ads.AdsListener;
import app.dialog.ExitDialog;
import app.dialog.PermissionFragment;
import app.fragments2.SettingsFragment;
import app.helper.ImageViewerFragment;
import app.listeners.RefreshListener;
import app.locker.store.AppConfig;
import app.resources.PermissionHelper;
import app.util2.ImageSize;
import app.util.ToastUtil;
import app.vault.FileSelectionListener;
import app.vault.MediaPickCallback;
import g3.AnalyticsLogger;
import lockstate.LockStateManager;
import model.LockPreferences;

/**
 * The main screen: it hosts the app list, the settings and the vault.
 * Two tabs (apps, settings) sit in tab_container; every other screen is pushed on a back stack in
 * fragment_container, which covers the tabs while it holds a screen.
 */
public class TabbedActivity extends AppCompatActivity implements ImageViewerFragment, SearchView.OnQueryTextListener {
    public static final String EXTRA_OPEN_SETTINGS = "open_settings";
    public static final String EXTRA_FROM_RECOVERY = "from_recovery";

    private static final String TAG_APPS = "tab_apps";
    private static final String TAG_SETTINGS = "tab_settings";
    private static final String TAG_PERMISSION = "permission_dialog";
    private static final String TAG_EXIT = "exit_dialog";
    private static final long LOCK_TIMER_INTERVAL = 1000;

    // false while the app itself sends the user to another screen (account picker, system settings)
    public static boolean skipResumeCheck = true;

    /** Told by the vault's add-files dialog when files were picked for an album. */
    public FileSelectionListener filesListener;
    /** Told by the vault's add-files dialog when files were picked from the trash screen. */
    public MediaPickCallback fileSelector;

    private Toolbar toolbar;
    private TextView warningView;
    private View searchBar;
    private TabLayout tabLayout;
    private View fragmentContainer;

    private AppListFragment appListFragment;
    private SettingsFragment settingsFragment;

    private Dialog currentDialog;
    private AdsListener adsListener;
    private RefreshListener lockTimerListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable lockTimer = new Runnable() {
        @Override
        public void run() {
            if (lockTimerListener != null) lockTimerListener.onRefresh();
            handler.postDelayed(this, LOCK_TIMER_INTERVAL);
        }
    };

    private final SettingsTracker settingsTracker = new SettingsTracker();
    private final StatsHelper statsHelper = new StatsHelper();

    public static void launch(Context context, boolean openSettings, boolean fromRecovery) {
        Intent intent = new Intent(context, TabbedActivity.class);
        intent.putExtra(EXTRA_OPEN_SETTINGS, openSettings);
        intent.putExtra(EXTRA_FROM_RECOVERY, fromRecovery);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs and screens take constructor arguments, so they are built fresh, not restored.
        super.onCreate(null);
        setContentView(R.layout.activity_tabbed);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        warningView = findViewById(R.id.tv_warning);
        warningView.setOnClickListener(v -> {
            selectTab(1);
            if (settingsFragment != null) settingsFragment.highlightOnOff();
        });
        searchBar = findViewById(R.id.search_bar);
        SearchView searchView = findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        setupFilter();
        fragmentContainer = findViewById(R.id.fragment_container);
        tabLayout = findViewById(R.id.tab_layout);
        setupTabs(savedInstanceState == null);

        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    showExitDialog();
                }
            }
        });

        if (getIntent().getBooleanExtra(EXTRA_FROM_RECOVERY, false)) {
            selectTab(1);
        }
        requestConsent();
        ImageSize.requestInAppReview(this);
    }

    /** Asks for ad consent where the law requires it; the settings tab then offers the privacy options. */
    private void requestConsent() {
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(this);
        consent.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, error -> updateGdprButton()),
                error -> updateGdprButton());
    }

    private void updateGdprButton() {
        if (settingsFragment == null) return;
        if (UserMessagingPlatform.getConsentInformation(this).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            settingsFragment.showGdprButton();
        } else {
            settingsFragment.hideGdprButton();
        }
    }

    /** The extra that opens the settings is taken only on the first creation, not after a recreation. */
    private void setupTabs(boolean firstCreation) {
        boolean openOnStart = firstCreation && getIntent().getBooleanExtra(EXTRA_OPEN_SETTINGS, false);
        appListFragment = new AppListFragment(this);
        settingsFragment = new SettingsFragment(openOnStart, this);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.tab_container, appListFragment, TAG_APPS)
                .add(R.id.tab_container, settingsFragment, TAG_SETTINGS)
                .hide(settingsFragment)
                .commitNow();

        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_apps), true);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_settings));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void setupFilter() {
        Spinner filter = findViewById(R.id.spinner_filter);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.all_apps), getString(R.string.locked_apps)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filter.setAdapter(adapter);
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (appListFragment == null) return;
                if (position == 1) {
                    appListFragment.filterLockedApps();
                } else {
                    appListFragment.showAllApps();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** 0 = apps, 1 = settings. */
    public void selectTab(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        } else {
            showTab(position);
        }
    }

    private void showTab(int position) {
        Fragment shown = position == 1 ? settingsFragment : appListFragment;
        Fragment hidden = position == 1 ? appListFragment : settingsFragment;
        getSupportFragmentManager().beginTransaction().show(shown).hide(hidden).commitNowAllowingStateLoss();
        searchBar.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    private void onBackStackChanged() {
        boolean atRoot = getSupportFragmentManager().getBackStackEntryCount() == 0;
        fragmentContainer.setVisibility(atRoot ? View.GONE : View.VISIBLE);
        if (atRoot) {
            // pushed screens bring their own toolbar; the main one comes back at the root
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) getSupportActionBar().show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra(EXTRA_FROM_RECOVERY, false)) {
            selectTab(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (skipResumeCheck) {
            LockPreferences preferences = AppConfig.getInstance(this).getSettingsStore().loadSettings();
            if (preferences != null && preferences.isEnabled()) {
                showPermissionDialogIfNeeded();
            }
        }
        skipResumeCheck = true;
        updateGdprButton();
        handler.removeCallbacks(lockTimer);
        if (lockTimerListener != null) handler.postDelayed(lockTimer, LOCK_TIMER_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(lockTimer);
        // what the user changed here reaches the engine when the user leaves
        onSettingChanged();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(lockTimer);
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
        filesListener = null;
        fileSelector = null;
        super.onDestroy();
    }

    // ---- search (apps tab) ----

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (appListFragment != null) appListFragment.setQuery(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (appListFragment != null) appListFragment.filterApps(newText);
        return true;
    }

    // ---- callbacks of the tabs ----

    /** A lock setting or the set of locked apps changed: the engine reloads. */
    @Override
    public void onSettingChanged() {
        LockStateManager.getInstance(this).refresh();
    }

    public SettingsFragment getSettingsFragment() {
        return settingsFragment;
    }

    public AppListFragment getAppListFragment() {
        return appListFragment;
    }

    /** Keeps the open dialog; it is dismissed when the screen goes away. */
    public void setCurrentDialog(Dialog dialog) {
        currentDialog = dialog;
    }

    public void showWarning(String text) {
        warningView.setText(text);
        warningView.setVisibility(View.VISIBLE);
    }

    public void hideWarning() {
        warningView.setVisibility(View.GONE);
    }

    /**
     * Shows PermissionFragment when usage access or the overlay permission is missing.
     * Returns true when a permission is missing.
     */
    public boolean showPermissionDialogIfNeeded() {
        boolean needUsage = !PermissionHelper.hasUsageAccess(this);
        boolean needDrawOver = !PermissionHelper.canDrawOverlays(this);
        if (!needUsage && !needDrawOver) return false;
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_PERMISSION) == null && !fm.isStateSaved()) {
            PermissionFragment dialog = new PermissionFragment();
            Bundle args = new Bundle();
            args.putBoolean("needDrawOver", needDrawOver);
            args.putBoolean("needUsage", needUsage);
            dialog.setArguments(args);
            dialog.show(fm, TAG_PERMISSION);
        }
        return true;
    }

    private void showExitDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_EXIT) != null || fm.isStateSaved()) return;
        boolean hideAds = AppConfig.getInstance(this).getSettingsStore().isPro();
        new ExitDialog(hideAds).show(fm, TAG_EXIT);
    }

    // ---- back stack ----

    /** Pushes a screen, tagged with its class name. */
    public void replaceFragment(Fragment fragment) {
        String tag = fragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        fragmentContainer.setVisibility(View.VISIBLE);
    }

    public void showFragmentWithArgs(Fragment fragment, Bundle args) {
        if (args != null) fragment.setArguments(args);
        replaceFragment(fragment);
    }

    /** Takes the top count screens off the back stack. */
    public void popFragments(int count) {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < count && i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /** addToBackStack false opens the intruders screen in place of the pushed ones. */
    public void showIntruders(boolean addToBackStack) {
        if (!addToBackStack) popFragments(getSupportFragmentManager().getBackStackEntryCount());
        replaceFragment(new IntrudersListFragment());
    }

    // ---- vault hand-offs ----

    public void setFilesListener(FileSelectionListener listener) {
        filesListener = listener;
    }

    public void setFileSelector(MediaPickCallback callback) {
        fileSelector = callback;
    }

    /** Hands the result of an import into an album to the albums screen. */
    public void notifyFilesListener(Bundle bundle) {
        if (filesListener != null) filesListener.onBundleReady(bundle);
    }

    /** Hands the result of a restore to the trash screen. */
    public void notifyFileSelector(Bundle bundle) {
        if (fileSelector != null) fileSelector.onBundleReady(bundle);
    }

    // ---- timer, ads, billing ----

    /** onRefresh is called every second while the screen is in front. */
    public void setLockTimer(RefreshListener listener) {
        lockTimerListener = listener;
        handler.removeCallbacks(lockTimer);
        handler.postDelayed(lockTimer, LOCK_TIMER_INTERVAL);
    }

    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
        if (AppConfig.getInstance(this).getSettingsStore().isPro()) {
            listener.onAdsRemoved();
        } else {
            listener.onAdsActive();
        }
    }

    /** No billing is available in this build: the purchase is never made. */
    public void purchaseRemoveAds() {
        ToastUtil.show(this, getString(R.string.remove_ads_unavailable), Toast.LENGTH_LONG);
        if (adsListener != null) adsListener.onAdsActive();
    }

    public SettingsTracker getSettingsTracker() {
        return settingsTracker;
    }

    public StatsHelper getStatsHelper() {
        return statsHelper;
    }

    /** Records the vault's screens, dialogs and finished file operations for the analytics. */
    public class SettingsTracker {
        public void onScreenShown() {
            logVaultEvent("event_vault_screen");
        }

        public void onHomePressed() {
            logVaultEvent("event_vault_home");
        }

        public void onDialogShown() {
            logVaultEvent("event_vault_dialog");
        }

        /** An export or import ended. */
        public void onOperationEnded() {
            logVaultEvent("event_vault_operation_end");
        }
    }

    /** Vault usage events for the analytics. */
    public class StatsHelper {
        public void onVaultOpened() {
            logVaultEvent("event_vault_open");
        }

        public void onExportStarted() {
            logVaultEvent("event_vault_export");
        }

        /** An import into an album starts. */
        public void onImportStarted() {
            logVaultEvent("event_vault_import");
        }
    }

    private void logVaultEvent(String event) {
        AnalyticsLogger.logEvent(this, event, null);
    }
}
