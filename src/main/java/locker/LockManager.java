package locker;

import android.content.Context;

/**
 * Knows the app that the no-UI launcher entry (FakeLauncherActivity) opens once it has seen to
 * the lock engine: this app itself.
 */
public class LockManager {
    private static String targetPackageName = "com.galberia.applocker";

    public static void init(Context context) {
        targetPackageName = context.getPackageName();
    }

    public static String getTargetPackageName() {
        return targetPackageName;
    }
}
