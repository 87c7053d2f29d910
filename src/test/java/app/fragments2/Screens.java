package app.fragments2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import androidx.fragment.app.Fragment;

import com.galberia.applocker.activities.TabbedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import app.locker.store.AppConfig;
import app.locker.store.TestStore;

/** Opens the settings tab after setup and the screens behind its rows. */
final class Screens {

    /** Setup done: global PIN 1234 as the primary method, lock on, the engine's permissions granted. */
    static Context setUp() {
        TestStore.reset();
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance(context).getSettingsStore().setPin("1234");
        AppConfig.getInstance(context).getSettingsStore().setPrimary(3);
        AppConfig.getInstance(context).getSettingsStore().setIdOn(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        return context;
    }

    static TabbedActivity openSettings() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabbedActivity.class);
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class, intent).setup().get();
        activity.selectTab(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Taps the view id of the settings tab. */
    static <T extends Fragment> T open(TabbedActivity activity, int rowId, Class<T> cls) {
        return tap(activity, activity.getSettingsFragment(), rowId, cls);
    }

    /** Taps the view id of a screen and returns the screen it pushed. */
    static <T extends Fragment> T tap(TabbedActivity activity, Fragment screen, int id, Class<T> cls) {
        screen.requireView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return cls.cast(activity.getSupportFragmentManager().findFragmentByTag(cls.getName()));
    }

    static void back(TabbedActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
    }
}
