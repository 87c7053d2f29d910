/*
 * Waits for a fingerprint and reports each outcome as a broadcast with action
 * "com.galberia.applocker.pro.fp_bc", sent locally inside this app, carrying a boolean "result".
 * The callback is registered with com.github.ajalt.reprint.a.c in onCreate. A local "action_close"
 * broadcast finishes the screen from outside, and the static running flag tells other code whether
 * it is open.
 */
package com.galberia.applocker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.github.ajalt.reprint.a.a;

public class FingerprintActivity extends Activity {

    /**
     * Set true in onCreate and back to false only in an onDestroy that is finishing.
     */
    public static boolean running;

    static {
        running = false;
    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("action_close")) {
                FingerprintActivity.this.finish();
            }
        }
    };

    void startFingerprintListening() {
        com.github.ajalt.reprint.a.c.a(this);
        // The a(int) callback reports true and finishes the screen. The five-argument a callback
        // reports false but leaves the screen open, so further attempts can follow.
        com.github.ajalt.reprint.a.c.a(new com.github.ajalt.reprint.a.b() {
            @Override
            public void a(int moduleTag) {

                Intent intent = new Intent();
                intent.setAction("com.galberia.applocker.pro.fp_bc");
                intent.setPackage(FingerprintActivity.this.getPackageName());
                intent.putExtra("result", true);
                android.support.v4.b.j.a(FingerprintActivity.this).a(intent);
                Log.d("FP", "onSuccess:");
                FingerprintActivity.this.finish();
            }

            @Override
            public void a(a failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
                Intent intent = new Intent();
                intent.setAction("com.galberia.applocker.pro.fp_bc");
                intent.setPackage(FingerprintActivity.this.getPackageName());
                intent.putExtra("result", false);
                android.support.v4.b.j.a(FingerprintActivity.this).a(intent);
                Log.d("FP", "onFailure:");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the home screen is launched, so backing out never
        // returns to the previous app.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("FingerprintActivity", "onCreate: ");
        startFingerprintListening();
        android.support.v4.b.j.a(this).a(closeReceiver, new IntentFilter("action_close"));
        running = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("FingerprintActivity", "onDestroy: ");
        // The receiver is unregistered and com.github.ajalt.reprint.a.c.c() is called on every
        // destroy, since a recreated screen registers and listens again; running is reset only
        // when the activity is finishing.
        android.support.v4.b.j.a(this).a(closeReceiver);
        com.github.ajalt.reprint.a.c.c();
        if (isFinishing()) {
            running = false;
        }
    }
}
