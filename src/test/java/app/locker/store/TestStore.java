package app.locker.store;

import java.lang.reflect.Field;

/**
 * Drops the app's singletons and static flags, so that each Robolectric test opens the database and the
 * preferences of its own fresh app and starts from the defaults.
 */
public class TestStore {

    public static void reset() {
        set(AppConfig.class, "instance", null);
        set(AppConfig.class, "settingsStore", null);
        set(AppConfig.class, "appDao", null);
        set(app.vault.VaultPreferences.class, "instance", null);
        set(app.util2.AppColorCache.class, "instance", null);
        set(com.galberia.applocker.activities.TabbedActivity.class, "skipResumeCheck", true);
        set(app.fragments.TrashFragment.class, "needsReload", false);
        set(app.vault.FileActions.class, "cancelRequested", false);
        set(com.galberia.applocker.lockmanager.Services.LockEngineService.class, "instance", null);
        try {
            // FileProvider keeps the folders of the first app it served
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
