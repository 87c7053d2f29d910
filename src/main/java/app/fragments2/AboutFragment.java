/*
 * Shows the about screen: inflates its layout, makes the toolbar's back icon go through the
 * activity's back dispatcher, logs an open event and shows a fixed version string. Taps on the
 * privacy and agreement rows both reach onClick, which asks the hosting TabbedActivity to replace
 * this screen with a PolicyFragment of the matching type.
 */
package app.fragments2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;

import g3.AnalyticsLogger;

public class AboutFragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive after the fragment is detached, when requireActivity would
                // throw; the null check skips it then.
                if (getActivity() != null)
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        AnalyticsLogger.logEvent(getContext(), "event_open_about", null);

        ((TextView) view.findViewById(R.id.tv_appVersion)).setText("3.2.19");

        // Both rows share this fragment as listener; onClick tells them apart by view id.
        view.findViewById(R.id.ll_privacy).setOnClickListener(this);
        view.findViewById(R.id.ll_agreement).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks after detach are ignored; the casts below assume an attached TabbedActivity host
        // and throw ClassCastException with any other host.
        if (getContext() == null) return;

        switch (v.getId()) {

            case R.id.ll_privacy:
                ((TabbedActivity) getActivity()).replaceFragment(new PolicyFragment(PolicyFragment.TYPE_PRIVACY));
                break;

            case R.id.ll_agreement:
                ((TabbedActivity) getActivity()).replaceFragment(new PolicyFragment(PolicyFragment.TYPE_AGREEMENT));
                break;
        }
    }
}
