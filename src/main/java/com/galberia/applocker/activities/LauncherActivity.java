/*
 * Chooses the first screen at startup: the intro when no settings are saved or no apps are locked
 * yet, otherwise TabbedActivity. Either way it finishes itself at once. SDK setup runs on a
 * separate thread and does not hold up that choice.
 */
package com.galberia.applocker.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.github.ajalt.reprint.core.Reprint;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import model.LockPreferences;
import app.locker.store.AppConfig;
import app.locker.store.SettingsStore;

public class LauncherActivity extends AppCompatActivity {
    private final String TAG = "LauncherActivity";

    private void initAds() {
        try {
            MobileAds.initialize(this);
            // A failure in ad SDK setup is only recorded, and Reprint.initialize below still runs.
            MobileAds.setAppVolume(.5f);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        Reprint.initialize(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Thread(this::initAds).start();

        SettingsStore settings = AppConfig.getInstance(getApplicationContext()).getSettingsStore();

        LockPreferences lockPreferences = settings.loadSettings();

        // A count of zero or less is treated the same as no settings, so a user who saved settings
        // but locked nothing sees the intro again.
        if (lockPreferences == null || lockPreferences.getLockedAppCount() <= 0) {
            startActivity(new Intent(this, IntroActivityNew.class));
        } else
            TabbedActivity.launch(this, false, false);
        finish();
    }
}
