/*
 * Shows a full-screen gradient with the locked app's icon and runs a fingerprint or biometric
 * check, reporting each attempt as a local broadcast whose boolean "result" extra is true or
 * false. The intent's "appinfo" and "theme" parcelables are read in onCreate and again in
 * onNewIntent, and if either is missing the activity finishes. onResume posts authRunnable, after
 * a short delay, on the main-thread handler, and authRunnable picks Reprint or BiometricPrompt
 * from appInfo.useFingerprint. A local receiver lets other components request an intruder photo,
 * close this screen or end fake-crash mode, and a back press leads either to ReLockActivity or to
 * the home screen.
 */
package com.galberia.applocker.lockmanager.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import g3.AnalyticsLogger;
import app.resources.AppInfo;
import colors.ColorPalette;
import app.util2.AppColorCache;
import model.LockTheme;

import com.bumptech.glide.Glide;
import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.Services.CaptureIntruderService;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AIOActivity extends AppCompatActivity {

    public static final String className = AIOActivity.class.getName();

    /**
     * Set true in onStart and onResume and false in onPause, onStop and onDestroy; being static,
     * it is shared by every instance of this activity.
     */
    private static volatile boolean isResumed;
    OnBackPressedDispatcher backPressedDispatcher;

    private Handler handler;

    private LockTheme theme;
    private AppInfo appInfo;
    /**
     * False while the app is in fake-crash mode (appInfo.fakeCrash == 1). It decides whether a
     * back press reopens the lock through ReLockActivity or just goes home, and the
     * fake-crash-removed broadcast turns it back on.
     */
    private volatile boolean relockEnabled = true;
    private String placeholder = "yolo";

    /**
     * Holds the last prompt created by either biometric method so that the finish broadcast and
     * onDestroy can cancel it; it stays null while only Reprint is used.
     */
    BiometricPrompt biometricPrompt = null;

    // 1 = fingerprint through Reprint, 2 = BiometricPrompt
    Runnable authRunnable = new Runnable() {
        @Override
        public void run() {
            // Any other useFingerprint value starts no check. If Reprint throws while starting,
            // the strong BiometricPrompt is tried instead, so a device where Reprint fails still
            // gets a prompt when it has a strong biometric enrolled.
            if (appInfo.useFingerprint == 1) {
                try {
                    startFingerprintAuth();
                } catch (Exception error) {
                    startStrongBiometricAuth();
                    FirebaseCrashlytics.getInstance().recordException(error);
                }
            } else if (appInfo.useFingerprint == 2)
                startWeakBiometricAuth();
        }
    };
    /**
     * Registered only with LocalBroadcastManager, so these actions must come from inside this app.
     * It is registered in onCreate after the intent is validated and unregistered in onDestroy.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without an action makes getAction() return null and throws here; the
                // catch below records the exception instead of letting it escape the receiver.
                if (intent.getAction().equalsIgnoreCase("action_capture_intruder_photo")) {
                    // The "lock" extra defaults to 2 when absent and is passed unchanged to
                    // CaptureIntruderService.
                    captureIntruderPhoto(intent.getIntExtra("lock", 2));

                } else if (intent.getAction().equalsIgnoreCase("action_finish_aio_activity")) {
                    // Both authenticators are cancelled so that no listener fires or broadcasts a
                    // result after the activity is gone.
                    Reprint.cancelAuthentication();
                    finish();
                    FirebaseCrashlytics.getInstance().log("AIO : broadcast finish");
                    if (biometricPrompt != null)
                        biometricPrompt.cancelAuthentication();


                } else if (intent.getAction().equalsIgnoreCase("action_fake_crash_removed")) {
                    // Leaving fake-crash mode restores relock on back and starts authentication,
                    // which onResume skipped while fakeCrash was 1.
                    setRelockEnabled(true);
                    scheduleAuth();
                }

            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }


        }
    };

    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // The callback disables itself first, so a second back press during the same close
            // cannot launch ReLockActivity or the home screen a second time.
            if (isEnabled()) {
                setEnabled(false);
                // backAction 1 always sends the user home. Any other value reopens the lock,
                // unless relock is off because of fake-crash mode or no AppInfo was loaded.
                if (isRelockEnabled() && getAppInfo() != null && getAppInfo().backAction != 1)
                    openReLockScreen();
                else
                    goToHomeScreen();
                finish();
                FirebaseCrashlytics.getInstance().log("AIO : onBackPressed");
            }

        }
    };

    private boolean isRelockEnabled() {
        return relockEnabled;
    }

    private void setRelockEnabled(boolean relock) {
        relockEnabled = relock;
    }

    private AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * The background colours come from the cached palette for appInfo.packageName, while the icon
     * load uses the argument; the only caller passes the same package name for both. If the load
     * fails, Glide shows the white lock drawable instead.
     */
    private void loadAppIcon(String packageName) {
        ColorPalette colorPalette = AppColorCache.getInstance(this).getColorForPackage(appInfo.packageName);

        GradientDrawable backgroundGradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{
                        colorPalette.getStartColor(),
                        colorPalette.getEndColor()
                });
        backgroundGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        findViewById(R.id.aio_parent_view).setBackground(backgroundGradient);

        ImageView iconView = findViewById(R.id.aio_app_icon);
        Glide.with(getApplicationContext()).load(packageName).error(R.drawable.white_lock).into(iconView);
    }

    /**
     * Does nothing when the device cannot authenticate with a strong biometric. A rejected attempt
     * broadcasts false and leaves the prompt open for another try, while success broadcasts true
     * and finishes the activity. Errors such as a cancel have no override here, so they broadcast
     * nothing.
     */
    public void startStrongBiometricAuth() {
        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {

            BiometricPrompt.PromptInfo promptInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(getResources().getString(R.string.authentication))
                            .setNegativeButtonText(getResources().getString(R.string.cancel))
                            .setConfirmationRequired(false)
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                            .build();
            biometricPrompt = new BiometricPrompt(this,
                    ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationFailed() {
                    Intent intent = new Intent();
                    intent.setAction("com.galberia.applocker.fingerprint.result.broadcast");
                    intent.putExtra("result", false);
                    LocalBroadcastManager.getInstance(AIOActivity.this).sendBroadcast(intent);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    Intent intent = new Intent();
                    intent.setAction("com.galberia.applocker.fingerprint.result.broadcast");
                    intent.putExtra("result", true);
                    LocalBroadcastManager.getInstance(AIOActivity.this).sendBroadcast(intent);
                    finish();
                    FirebaseCrashlytics.getInstance().log("AIO : biometric finish 2");

                }


            });

            biometricPrompt.authenticate(promptInfo);

        }
    }

    /**
     * Follows the same flow as startStrongBiometricAuth but allows any biometric that meets the
     * weak class. It is used when useFingerprint is 2.
     */
    public void startWeakBiometricAuth() {
        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {

            BiometricPrompt.PromptInfo promptInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(getResources().getString(R.string.authentication))
                            .setNegativeButtonText(getResources().getString(R.string.cancel))
                            .setConfirmationRequired(false)
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                            .build();
            biometricPrompt = new BiometricPrompt(this,
                    ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationFailed() {
                    Intent intent = new Intent();
                    intent.setAction("com.galberia.applocker.fingerprint.result.broadcast");
                    intent.putExtra("result", false);
                    LocalBroadcastManager.getInstance(AIOActivity.this).sendBroadcast(intent);
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    Intent intent = new Intent();
                    intent.setAction("com.galberia.applocker.fingerprint.result.broadcast");
                    intent.putExtra("result", true);
                    LocalBroadcastManager.getInstance(AIOActivity.this).sendBroadcast(intent);
                    finish();
                    FirebaseCrashlytics.getInstance().log("AIO : biometric finish 1");

                }


            });

            biometricPrompt.authenticate(promptInfo);

        }
    }

    /**
     * Starts nothing when no fingerprint is enrolled, and it needs the Reprint.initialize call
     * made in onCreate. onFailure broadcasts false without finishing, even for a fatal failure,
     * while onSuccess broadcasts true and finishes.
     */
    void startFingerprintAuth() {

        if (Reprint.hasFingerprintRegistered()) {
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                    Intent intent = new Intent();
                    intent.setAction("com.galberia.applocker.fingerprint.result.broadcast");
                    intent.putExtra("result", false);
                    LocalBroadcastManager.getInstance(AIOActivity.this).sendBroadcast(intent);
                }

                @Override
                public void onSuccess(int moduleTag) {
                    Intent intent = new Intent();
                    intent.setAction("com.galberia.applocker.fingerprint.result.broadcast");
                    intent.putExtra("result", true);
                    LocalBroadcastManager.getInstance(AIOActivity.this).sendBroadcast(intent);
                    finish();
                    FirebaseCrashlytics.getInstance().log("AIO : fingerprint finish");

                }
            });
        }

    }

    /**
     * Posts to the main-thread handler instead of running directly. onDestroy removes every
     * pending post, so a check queued just before destruction never starts.
     */
    void scheduleAuth() {
        handler.postDelayed(authRunnable, 150);
    }


    /**
     * Starts CaptureIntruderService with the locked app's display name and the lock type. Any
     * failure is only recorded and never stops the lock screen.
     */
    void captureIntruderPhoto(int lockType) {
        try {
            // Kept when the label lookup below throws, for example when the package cannot be
            // found.
            String appName = "App";
            try {
                appName = (String) getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(appInfo.packageName,
                        PackageManager.GET_META_DATA));
            } catch (Exception e) {
            }
            Intent captureService = new Intent(this, CaptureIntruderService.class);
            captureService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            captureService.putExtra("Front_Request", true);
            captureService.putExtra("Quality_Mode", 30);
            captureService.putExtra("app_name", appName);
            captureService.putExtra("lock", lockType);
            startService(captureService);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Leaves the locked app by launching the launcher in a new task. A failed launch is only
     * logged, and the back callback finishes this activity either way.
     */
    void goToHomeScreen() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startMain.putExtra("WaitForResult", Boolean.FALSE);
        try {
            startActivity(startMain);
        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Passes on the same AppInfo and LockTheme parcelables so that ReLockActivity locks the same
     * app. NO_ANIMATION suppresses the transition between the two screens.
     */
    void openReLockScreen() {
        Intent relockIntent = new Intent(AIOActivity.this, ReLockActivity.class);


        relockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        relockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        relockIntent.putExtra("appinfo", appInfo);
        relockIntent.putExtra("theme", theme);
        try {

            startActivity(relockIntent);
        } catch (Exception exception) {
            exception.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(exception);

        }
    }

    /**
     * Returns false when either extra is missing or cannot be read, and the callers then finish.
     * On success it resets relockEnabled from fakeCrash and queues the icon and background load.
     * The handler must already exist, which is why onCreate creates it before the first call.
     */
    boolean loadFromIntent(Intent intent) {
        try {
            appInfo = intent.getParcelableExtra("appinfo");
            theme = intent.getParcelableExtra("theme");


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("AIO : Exception finish");
            return false;
        }

        if (appInfo == null || theme == null) {
            FirebaseCrashlytics.getInstance().log("AIO : null finish");

            return false;
        }

        setRelockEnabled(appInfo.fakeCrash != 1);


        // Posted instead of run inline. The runnable reads getAppInfo() when it runs, so after
        // onNewIntent it uses the newest AppInfo, and a failure here only loses the icon and
        // background.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    loadAppIcon(getAppInfo().packageName);
                } catch (Exception exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }

            }
        });

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registered before super.onCreate and tied to this activity's lifecycle, so the
        // dispatcher drops the callback when the activity is destroyed.
        backPressedDispatcher = getOnBackPressedDispatcher();
        backPressedDispatcher.addCallback(this, backCallback);
        // Lets the content draw behind the system bars, so the gradient fills the whole screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aio);
        handler = new Handler(Looper.getMainLooper());
        // When the extras are invalid, the receiver and Reprint are never set up and the activity
        // closes at once.
        if (!loadFromIntent(getIntent())) {
            finish();
            return;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction("action_capture_intruder_photo");
        filter.addAction("action_finish_aio_activity");
        filter.addAction("action_fake_crash_removed");
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, filter);

        Reprint.initialize(this);

        AnalyticsLogger.logEvent(this, "event_aio_activity", null);

        FirebaseCrashlytics.getInstance().log("AIO : onCreate");
    }


    @Override
    protected void onDestroy() {
        // Cleanup runs in this order: the receiver is removed first so no further command can
        // start work, both authenticators are then cancelled, and finally every pending handler
        // post is dropped, including a scheduled authRunnable.
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        Reprint.cancelAuthentication();
        if (biometricPrompt != null)
            biometricPrompt.cancelAuthentication();

        isResumed = false;
        handler.removeCallbacksAndMessages(null);
        FirebaseCrashlytics.getInstance().log("AIO : onDestroy");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FirebaseCrashlytics.getInstance().log("AIO : onNewIntent");
        // Only the data is replaced here; authentication is started again by the onResume that
        // follows a new intent.
        if (!loadFromIntent(intent)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        FirebaseCrashlytics.getInstance().log("AIO : onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // In fake-crash mode authentication is skipped here; the fake-crash-removed broadcast
        // schedules it later.
        if (!isFinishing() && appInfo != null && appInfo.fakeCrash != 1)
            scheduleAuth();

        FirebaseCrashlytics.getInstance().log("AIO : onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        isResumed = true;
        FirebaseCrashlytics.getInstance().log("AIO : onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        isResumed = false;
        FirebaseCrashlytics.getInstance().log("AIO : onStop");
    }

}
