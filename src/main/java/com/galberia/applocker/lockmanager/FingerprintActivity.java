/*
 * Shows a screen that runs a fingerprint check through Reprint and reports each outcome by sending
 * a "com.galberia.applocker.fingerprint.intent" broadcast through LocalBroadcastManager, with a
 * boolean "result" extra. onCreate initializes the helper and registers the stop receiver,
 * onResume starts an attempt, and a finishing onDestroy unregisters the receiver, cancels the
 * helper and clears the static active flag. The screen closes on success, whenever it is paused,
 * or when any component broadcasts "action_stop_fingerprint_activity".
 */
package com.galberia.applocker.lockmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.Reprint;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 单开指纹锁定activity，调用系统指纹接口，验证成功后关闭activity
 */

public class FingerprintActivity extends Activity {
    private final String logTag = "--" + FingerprintActivity.class.getSimpleName() + "--";
    /**
     * Lets another component close this screen from outside. It is registered in onCreate and
     * unregistered only in a finishing onDestroy.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase("action_stop_fingerprint_activity")) {
                finish();
            }
        }
    };


    /**
     * Static, so it can be read without a reference to the activity. It is true from onCreate
     * until a finishing onDestroy.
     */
    public static boolean active = false;

    /**
     * Runs on every onResume, so each return to the foreground starts a new attempt.
     */
    void startFingerprintAuth() {
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                // A failed attempt only reports false and leaves the screen open. The failure reason,
                // message and error code are not sent on.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galberia.applocker.fingerprint.intent");
                broadcastIntent.putExtra("result", false);
                LocalBroadcastManager.getInstance(FingerprintActivity.this).sendBroadcast(broadcastIntent);
            }

            @Override
            public void onSuccess(int moduleTag) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galberia.applocker.fingerprint.intent");
                broadcastIntent.putExtra("result", true);
                LocalBroadcastManager.getInstance(FingerprintActivity.this).sendBroadcast(broadcastIntent);
                // The true result is broadcast before finish(), so listeners learn of the success
                // while this screen is still closing.
                FingerprintActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After the default back handling, this opens the home screen in a new task instead of the
        // app behind this screen.
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.putExtra("WaitForResult", Boolean.FALSE);

        try {
            startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Reprint.initialize(this);
        LocalBroadcastManager.getInstance(FingerprintActivity.this).registerReceiver(stopReceiver, new IntentFilter("action_stop_fingerprint_activity"));
        active = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs only when the activity is really ending, not when it is destroyed to be
        // recreated.
        if (isFinishing()) {
            LocalBroadcastManager.getInstance(FingerprintActivity.this).unregisterReceiver(stopReceiver);
            Reprint.cancelAuthentication();
            active = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Losing the foreground ends the screen, and the following finishing onDestroy cancels the
        // pending scan.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startFingerprintAuth();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
