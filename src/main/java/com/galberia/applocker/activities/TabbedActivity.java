package com.galberia.applocker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galberia.applocker.R;

/**
 * The main screen: it hosts the app list, the settings and the vault.
 */
public class TabbedActivity extends AppCompatActivity {
    public static final String EXTRA_OPEN_SETTINGS = "open_settings";
    public static final String EXTRA_FROM_RECOVERY = "from_recovery";

    // false while the app itself sends the user to another screen (account picker, system settings)
    public static boolean skipResumeCheck = true;

    public static void launch(Context context, boolean openSettings, boolean fromRecovery) {
        Intent intent = new Intent(context, TabbedActivity.class);
        intent.putExtra(EXTRA_OPEN_SETTINGS, openSettings);
        intent.putExtra(EXTRA_FROM_RECOVERY, fromRecovery);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
    }
}
