/*
 * Resolves the app's launcher entry, then follows redirects: each activity is built and set up,
 * and if it finished itself, the activity it started is opened next. The walk stops at the first
 * activity that stays open, or after five hops, and that last screen is drawn to a bitmap.
 */
package com.galberia.applocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program in its host: `mvn test -Dtest=Start`. It launches the manifest's LAUNCHER activity with the
 * launcher intent, follows the screens the app opens by itself, prints the screen it reached and saves a picture
 * of it as target/start-screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // Uses the first match. For an activity-alias, targetActivity names the real class, which
        // Class.forName needs.
        ActivityInfo launcher = launchers.get(0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.targetActivity != null ? launcher.targetActivity : launcher.name);

        Activity activity = null;
        // The five-hop cap ends the walk even if screens keep redirecting to one another.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("Opened " + cls.getName());
            // A screen that stays open ends the walk. A finished one hands over the intent it
            // started, which may be null.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        // activity is non-null here, because the starting intent is non-null and so the loop body
        // runs at least once.
        System.out.println("Reached screen: " + activity.getClass().getName());

        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the layout done in setup. Native graphics mode lets
        // draw render real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
