/*
 * Shows the frequent-issues screen with two active rows: the battery row opens the system list of
 * battery-optimization exemptions, and the other-issues row asks the hosting TabbedActivity to
 * show DontKillAppFragment. The auto-start row is hidden, and opening the screen logs a screen
 * view and an event.
 */
package app.fragments2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import g3.AnalyticsLogger;

public class TroubleshootFragment extends Fragment implements View.OnClickListener {

    View batteryOptContainer;
    View otherIssuesContainer;
    View autoStartContainer;

    public static TroubleshootFragment newInstance() {
        return new TroubleshootFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.faqs_fragment, container, false);
    }

    /**
     * The settings action exists from API 23, hence the annotation, which onClick repeats because
     * it calls this method.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void openBatterySettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        try {
            // Throws ActivityNotFoundException when no settings screen handles the action; the
            // flag below is cleared only after a successful start, and a failure is recorded to
            // Crashlytics.
            startActivity(intent);
            TabbedActivity.skipResumeCheck = false;
        } catch (ActivityNotFoundException exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        // All three containers must exist in the layout; the next calls dereference them.
        batteryOptContainer = view.findViewById(R.id.container_battery_opt);
        otherIssuesContainer = view.findViewById(R.id.container_other_issues);
        autoStartContainer = view.findViewById(R.id.container_auto_start);


        batteryOptContainer.setOnClickListener(this);
        otherIssuesContainer.setOnClickListener(this);

        // Hidden and given no listener, so only the battery and other-issues rows react.
        autoStartContainer.setVisibility(View.GONE);


        AnalyticsLogger.logScreen(getActivity(), "screen_frequent_issues");
        AnalyticsLogger.logEvent(getActivity(), "event_troubleshoot", null);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_battery_opt:
                openBatterySettings();
                // Logged whether or not the settings screen opened.
                AnalyticsLogger.logEvent(getActivity(), "event_ignore_battery_optimizations", null);
                break;
            // The cast assumes the host is a TabbedActivity; another host would throw
            // ClassCastException.
            case R.id.container_other_issues:
                ((TabbedActivity) getActivity()).replaceFragment(DontKillAppFragment.newInstance());
                break;
        }
    }
}
