/*
 * Shows device-specific advice on keeping the app running, which DokiContentView loads for the
 * phone's manufacturer, with a toolbar back icon that goes through the activity's back dispatcher.
 * Opening the screen logs one screen view and one event.
 */
package app.fragments2;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;

import dev.doubledot.doki.views.DokiContentView;

import g3.AnalyticsLogger;

public class DontKillAppFragment extends Fragment {

    public static DontKillAppFragment newInstance() {
        return new DontKillAppFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dont_kill_app_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });
        DokiContentView dokiContentView = view.findViewById(R.id.doki_content);
        // The lookup returns null when the layout lacks that id; then only the toolbar and the
        // logging run.
        if (dokiContentView != null) {
            // The content key is the manufacturer lowercased with spaces turned into hyphens, e.g.
            // "Some Brand" gives "some-brand"; toLowerCase uses the default locale.
            dokiContentView.loadContent(Build.MANUFACTURER.toLowerCase().replace(" ", "-"));
            // Turns off the content view's buttons on this screen.
            dokiContentView.setButtonsVisibility(false);
        }
        AnalyticsLogger.logScreen(getActivity(), "screen_dnt_kill_app");
        AnalyticsLogger.logEvent(getActivity(), "event_other_issues", null);
    }
}
