/*
 * Shows the first intro page: a privacy-policy text with clickable links, and a start button that
 * moves the host activity to page 1. Once the view exists, it also asks for the notification
 * permission on Android 13 and later. It does this through a launcher registered when the fragment
 * is built.
 */
package ui.intro;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.IntroActivityNew;

public class PrivacyIntroFragment extends Fragment implements View.OnClickListener {


    private Button startButton;
    private TextView privacyPolicyText;
    /**
     * Registered at field initialisation because AndroidX requires registerForActivityResult
     * before the fragment is created. Launching it later from onViewCreated is then allowed.
     */
    private ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted ->
    {
        // The permission result is not used.
    } );

    private void bindViews(View view) {
        startButton = view.findViewById(R.id.btn_start);
        privacyPolicyText = view.findViewById(R.id.tv_privacy_policy);
    }

    private void requestNotificationPermission() {
        // A result other than PackageManager.PERMISSION_GRANTED means the permission is not
        // granted. The request is launched only when no rationale is due, so nothing is asked
        // otherwise.
        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.POST_NOTIFICATIONS")) {
                permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
        }
    }

    private void setupPrivacyPolicy(TextView textView) {
        textView.setText(Html.fromHtml(getString(R.string.privacy_policy), Html.FROM_HTML_MODE_COMPACT));
        // A failure to set the link movement method is swallowed, which leaves the text shown but
        // its links not clickable.
        try {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception unused) {
        }
    }

    @Override
    public void onClick(View view) {
        if (getActivity() != null && view.getId() == R.id.btn_start) {
            ((IntroActivityNew) getActivity()).goToPage(1);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.intro_fragment_privacy, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        bindViews(view);
        setupPrivacyPolicy(privacyPolicyText);
        startButton.setOnClickListener(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission();
        }
    }
}
