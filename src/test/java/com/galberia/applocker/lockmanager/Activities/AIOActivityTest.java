/*
 * Starts AIOActivity with the same appinfo and theme extras the lock screen receives, and checks
 * two things. The first is the icon it shows for the locked package, including the fallback for a
 * package the package manager does not know. The second is that each fingerprint outcome is sent
 * as a local broadcast, with the activity finishing after a success.
 */
package com.galberia.applocker.lockmanager.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.galberia.applocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.resources.AppInfo;
import model.LockTheme;

/** AIOActivity shows the locked app's icon, runs the fingerprint prompt beside the overlay lock and broadcasts the result to it. */
@RunWith(RobolectricTestRunner.class)
public class AIOActivityTest {

    /**
     * Starts a fresh activity for the package and returns whatever drawable the icon view ends up
     * with, or null if none arrives within the polling rounds.
     */
    private static Drawable iconShownFor(Application app, String packageName) throws InterruptedException {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        Intent intent = new Intent(app, AIOActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("appinfo", info).putExtra("theme", new LockTheme());
        ImageView icon = Robolectric.buildActivity(AIOActivity.class, intent).setup().get().findViewById(R.id.aio_app_icon);
        // Glide loads off the main thread
        for (int i = 0; i < 250 && icon.getDrawable() == null; i++) {
            // Each round idles the main looper and sleeps 20 ms of real time, so the longest wait
            // is about 5 seconds. The background load needs real time, and its result is handed
            // over through the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return icon.getDrawable();
    }

    @Test
    public void showsTheLockedAppsOwnIconOrTheLockForAnUnknownPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each package is installed with a solid colour icon, so the shown drawable can be traced
        // back to its package by colour.
        int[] colors = {Color.RED, Color.GREEN};
        String[] packages = {"com.example.notes", "com.example.games"};
        for (int i = 0; i < packages.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = packages[i];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packages[i];
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setApplicationIcon(packages[i], new ColorDrawable(colors[i]));
        }
        for (int i = 0; i < packages.length; i++) {
            assertEquals(colors[i], ((ColorDrawable) iconShownFor(app, packages[i])).getColor());
        }
        // A package that was never installed falls back to the white_lock drawable, checked by the
        // resource id it was created from.
        assertEquals(R.drawable.white_lock, shadowOf(iconShownFor(app, "com.example.unknown")).getCreatedFromResId());
    }

    @Test
    public void fingerprintResultIsBroadcastToTheOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        List<Boolean> results = new ArrayList<>();
        // Registered before the activity starts so no outcome is missed; each broadcast adds its
        // boolean result extra, or false when the extra is absent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("result", false));
            }
        }, new IntentFilter("com.galberia.applocker.fingerprint.result.broadcast"));
        // The shadow reports hardware present and one enrolled fingerprint, so the activity has a
        // sensor to listen on.
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        ((ShadowFingerprintManager) Shadow.extract(manager)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(manager)).setDefaultFingerprints(1);
        AppInfo info = new AppInfo();
        info.packageName = "com.example.notes";
        // useFingerprint set to 1 asks the activity to run the fingerprint prompt.
        info.useFingerprint = 1;
        Intent intent = new Intent(app, AIOActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("appinfo", info).putExtra("theme", new LockTheme());
        AIOActivity activity = Robolectric.buildActivity(AIOActivity.class, intent).setup().get();
        // Gives the activity 200 ms to start listening before the shadow reports any outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        ((ShadowFingerprintManager) Shadow.extract(manager)).authenticationFails();
        ((ShadowFingerprintManager) Shadow.extract(manager)).authenticationSucceeds();
        // LocalBroadcastManager delivers through the main looper, so the receiver sees both
        // broadcasts only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // A failure followed by a success gives two broadcasts in that order, false then true, and
        // the success leaves the activity finishing.
        assertEquals(2, results.size());
        assertEquals(Boolean.FALSE, results.get(0));
        assertEquals(Boolean.TRUE, results.get(1));
        assertTrue(activity.isFinishing());
    }
}
