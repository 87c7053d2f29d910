package com.galberia.applocker.lockmanager.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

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

/** AIOActivity runs the fingerprint prompt beside the overlay lock and broadcasts the result to it. */
@RunWith(RobolectricTestRunner.class)
public class AIOActivityTest {

    @Test
    public void fingerprintResultIsBroadcastToTheOverlay() {
        Application app = RuntimeEnvironment.getApplication();
        List<Boolean> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("result", false));
            }
        }, new IntentFilter("com.galberia.applocker.fingerprint.result.broadcast"));
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        ((ShadowFingerprintManager) Shadow.extract(manager)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(manager)).setDefaultFingerprints(1);
        AppInfo info = new AppInfo();
        info.packageName = "com.example.notes";
        info.useFingerprint = 1;
        Intent intent = new Intent(app, AIOActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("appinfo", info).putExtra("theme", new LockTheme());
        AIOActivity activity = Robolectric.buildActivity(AIOActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        ((ShadowFingerprintManager) Shadow.extract(manager)).authenticationFails();
        ((ShadowFingerprintManager) Shadow.extract(manager)).authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        assertEquals(Boolean.FALSE, results.get(0));
        assertEquals(Boolean.TRUE, results.get(1));
        assertTrue(activity.isFinishing());
    }
}
