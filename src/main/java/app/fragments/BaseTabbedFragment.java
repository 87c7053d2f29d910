package app.fragments;

import androidx.fragment.app.Fragment;

import com.galberia.applocker.activities.TabbedActivity;

/**
 * Base of the screens hosted by the main screen; they reach their host through getTabbedActivity().
 */
public class BaseTabbedFragment extends Fragment {

    /** The host, or null while detached. */
    public TabbedActivity getTabbedActivity() {
        return (TabbedActivity) getActivity();
    }
}
