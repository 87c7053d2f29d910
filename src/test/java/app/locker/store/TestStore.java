package app.locker.store;

import java.lang.reflect.Field;

/** Drops the AppConfig singleton, so that each Robolectric test opens the database of its own fresh app. */
public class TestStore {

    public static void reset() {
        try {
            for (String name : new String[]{"instance", "lockManager", "lockStore"}) {
                Field field = AppConfig.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
