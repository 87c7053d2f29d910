/*
 * Runs a real LockViewActivity with intruder capture switched on, types wrong PINs into it, and
 * watches for the CaptureIntruderService request that the activity starts. setUp grants the camera
 * permission, adds a front camera with id 0, and installs the package whose label, Notes, ends up
 * in the photo's file name. One test feeds that request to the service, fires the preview surface
 * callbacks by hand, and polls the intruder folder until a JPEG appears. Another counts how many
 * wrong tries make a request, and the last checks that with no camera feature the service stops
 * with no photo.
 */
package com.galberia.applocker.lockmanager.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.Button;

import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.Activities.LockViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;

import app.locker.store.TestStore;
import app.resources.AppInfo;
import app.util2.IntruderStorage;
import model.LockTheme;

/** Wrong tries on the lock screen make CaptureIntruderService leave a front-camera photo in the intruder folder. */
@RunWith(RobolectricTestRunner.class)
public class CaptureIntruderServiceTest {
    private static final String PKG = "com.example.notes";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestStore.reset();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Registered as camera 0 and front-facing, so the photo test can check that id 0 was the
        // one opened.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = PKG;
        // This label, not the package name, becomes the middle part of the photo's file name.
        info.nonLocalizedLabel = "Notes";
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PKG;
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);
    }

    /**
     * Opens the lock screen for PKG with PIN 1234 and primary unlock method 3; threshold is the
     * number of wrong tries that makes one capture request. The 3 shows up again as the request's
     * lock extra and at the end of the photo's name.
     */
    private LockViewActivity lockScreen(int threshold) {
        AppInfo info = new AppInfo();
        info.packageName = PKG;
        info.className = PKG + ".Main";
        info.pin = "1234";
        info.pattern = "123";
        info.primaryUnlockMethod = 3;
        info.captureIntruder = 1;
        info.intruderThreshold = threshold;
        Intent intent = new Intent(app, LockViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("appinfo", info).putExtra("theme", new LockTheme());
        LockViewActivity activity = Robolectric.buildActivity(LockViewActivity.class, intent).setup().get();
        // Lets main-looper work posted during setup run before any key is pressed.
        idle(300);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Clears the field (long press on the pad's back key), types a wrong PIN and returns the capture request it caused, if any.
    private static Intent wrongPin(LockViewActivity activity) {
        activity.findViewById(R.id.view_lock_btn_pin_back).performLongClick();
        // Keys are found by their text rather than their id, so each round presses whichever
        // button shows 9. Four rounds give 9999, which never matches 1234.
        for (int i = 0; i < 4; i++) {
            for (int id : new int[]{R.id.view_lock_btn_0, R.id.view_lock_btn_1, R.id.view_lock_btn_2, R.id.view_lock_btn_3, R.id.view_lock_btn_4,
                    R.id.view_lock_btn_5, R.id.view_lock_btn_6, R.id.view_lock_btn_7, R.id.view_lock_btn_8, R.id.view_lock_btn_9}) {
                Button key = activity.findViewById(id);
                if (key.getText().toString().equals("9")) key.performClick();
            }
        }
        idle(10);
        // getNextStartedService hands out each started service once and gives null when there is
        // none, so a try that starts no capture returns null.
        return shadowOf(activity).getNextStartedService();
    }

    private File[] photos() {
        File[] files = new File(IntruderStorage.getIntruderDirectory(app)).listFiles();
        // listFiles gives null when the folder does not exist yet, and that counts as no photos.
        return files == null ? new File[0] : files;
    }

    @Test
    public void wrongTriesAtThresholdLeaveAPhoto() throws Exception {
        LockViewActivity activity = lockScreen(2);
        // With threshold 2, the first wrong PIN starts nothing and the second starts the capture.
        assertNull(wrongPin(activity));
        Intent request = wrongPin(activity);
        assertNotNull(request);
        assertEquals(CaptureIntruderService.class.getName(), request.getComponent().getClassName());
        assertEquals(3, request.getIntExtra("lock", 0));
        assertTrue(request.getBooleanExtra("Front_Request", false));

        long before = System.currentTimeMillis();
        CaptureIntruderService service = Robolectric.buildService(CaptureIntruderService.class, request).create().startCommand(0, 1).get();
        // The system creates the overlay's surface; the service then opens the camera on a worker thread.
        for (SurfaceHolder.Callback callback : shadowOf(service.previewView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(service.previewView.getHolder());
        }
        // Polls up to 100 times. Each round sleeps 20 ms for the worker thread and advances the
        // main looper 100 ms, and the loop stops as soon as a photo is written.
        for (int i = 0; i < 100 && photos().length == 0; i++) {
            Thread.sleep(20);
            idle(100);
        }

        assertEquals(1, photos().length);
        // The name is three parts joined by :>:>:>, namely a millisecond time, the app label
        // Notes, and 3.jpg for unlock method 3.
        String[] parts = photos()[0].getName().split(":>:>:>");
        // The time part must not be earlier than the moment just before the service was started.
        assertTrue(Long.parseLong(parts[0]) >= before);
        assertEquals("Notes", parts[1]);
        assertEquals("3.jpg", parts[2]);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The service ends itself after saving rather than waiting to be stopped.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void thresholdCountsTriesAndStartsOver() {
        // With threshold 3, requests come on the third and sixth wrong PIN. The count starts over
        // after each request instead of firing on every try past 3.
        LockViewActivity activity = lockScreen(3);
        assertNull(wrongPin(activity));
        assertNull(wrongPin(activity));
        assertNotNull(wrongPin(activity));
        assertNull(wrongPin(activity));
        assertNull(wrongPin(activity));
        assertNotNull(wrongPin(activity));
    }

    @Test
    public void noCameraNoPhoto() throws Exception {
        // Turning the feature off after setUp leaves the permission and camera 0 in place, so only
        // the feature check can keep the photo from being taken.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        // The request is built by hand instead of coming from a lock screen, with lock 2 and an
        // app name.
        Intent request = new Intent(app, CaptureIntruderService.class).putExtra("Front_Request", true)
                .putExtra("app_name", "Notes").putExtra("lock", 2);
        CaptureIntruderService service = Robolectric.buildService(CaptureIntruderService.class, request).create().startCommand(0, 1).get();
        // The service is itself the surface callback here, so surfaceCreated is called on it
        // directly.
        service.surfaceCreated(service.previewView.getHolder());
        // Waits up to 50 rounds of 20 ms for the service to stop itself.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, photos().length);
    }
}
