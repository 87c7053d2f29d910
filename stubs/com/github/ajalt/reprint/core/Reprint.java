// Replacement for Reprint (fingerprint): a small working version that hands on to the platform
// FingerprintManager. Not the real library.
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

@SuppressWarnings("deprecation")
public final class Reprint {
    // The one module here is the platform fingerprint API; its tag is handed to the listener.
    public static final int MODULE_TAG = 1;

    private static Context appContext;
    private static CancellationSignal cancellationSignal;

    private Reprint() {
    }

    /**
     * Only remembers the application context, falling back to the given one; the real
     * Reprint.initialize also registers its platform fingerprint module, and the library's
     * registerModule for other sensor modules has no counterpart in this stub.
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isHardwarePresent() {
        FingerprintManager manager = manager();
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean hasFingerprintRegistered() {
        FingerprintManager manager = manager();
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static synchronized void authenticate(final AuthenticationListener listener) {
        cancelAuthentication();
        FingerprintManager manager = manager();
        if (manager == null) {
            listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, "No fingerprint hardware", MODULE_TAG, 0);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                done(signal);
                listener.onSuccess(MODULE_TAG);
            }

            // The sensor keeps listening after a non-matching finger, so this failure is not fatal.
            @Override
            public void onAuthenticationFailed() {
                listener.onFailure(AuthenticationFailureReason.AUTHENTICATION_FAILED, false, "Fingerprint not recognized", MODULE_TAG, 0);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                done(signal);
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED || signal.isCanceled()) {
                    return;
                }
                listener.onFailure(reasonFor(errorCode), true, errString, MODULE_TAG, errorCode);
            }
        };
        try {
            manager.authenticate(null, signal, 0, callback, new Handler(Looper.getMainLooper()));
        } catch (SecurityException e) {
            done(signal);
            listener.onFailure(AuthenticationFailureReason.HARDWARE_UNAVAILABLE, true, e.getMessage(), MODULE_TAG, 0);
        }
    }

    public static synchronized void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private static synchronized void done(CancellationSignal signal) {
        if (cancellationSignal == signal) {
            cancellationSignal = null;
        }
    }

    private static AuthenticationFailureReason reasonFor(int errorCode) {
        switch (errorCode) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                return AuthenticationFailureReason.HARDWARE_UNAVAILABLE;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                return AuthenticationFailureReason.SENSOR_FAILED;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                return AuthenticationFailureReason.TIMEOUT;
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                return AuthenticationFailureReason.LOCKED_OUT;
            default:
                return AuthenticationFailureReason.UNKNOWN;
        }
    }

    private static FingerprintManager manager() {
        if (appContext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return appContext.getSystemService(FingerprintManager.class);
    }
}
