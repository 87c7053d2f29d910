/*
 * Displays one of two HTML string resources, with a matching toolbar title and a back button. The
 * kind is stored as an argument, so it survives recreation through the no-argument constructor.
 */
package app.fragments2;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;

/**
 * Shows the privacy policy (type 1) or the user agreement (type 2) from the text resources.
 */
public class PolicyFragment extends Fragment {
    public static final int TYPE_PRIVACY = 1;
    public static final int TYPE_AGREEMENT = 2;
    private static final String ARG_TYPE = "type";

    /**
     * The fragment manager uses this to recreate the fragment, restoring the arguments set
     * earlier.
     */
    public PolicyFragment() {
    }

    public PolicyFragment(int type) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_policy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only type 2 gives the agreement. No arguments, a missing type or any other value show
        // the privacy policy.
        boolean agreement = getArguments() != null && getArguments().getInt(ARG_TYPE, TYPE_PRIVACY) == TYPE_AGREEMENT;

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(agreement ? R.string.user_agreement : R.string.privacy_policy_title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps after detachment are ignored, since requireActivity would throw then.
                if (getActivity() != null)
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        TextView text = view.findViewById(R.id.tv_policy_text);
        // The resource is parsed as HTML in compact mode, so markup in it renders as styled text.
        text.setText(Html.fromHtml(getString(agreement ? R.string.user_agreement_text : R.string.privacy_policy_text), Html.FROM_HTML_MODE_COMPACT));
    }
}
