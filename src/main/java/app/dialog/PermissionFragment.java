/*
 * Asks for two permissions, drawing over other apps and usage access, with one section for each.
 * Each button opens the matching system settings screen and starts a PermissionTimer. The timer's
 * callback brings TabbedActivity back to the front if the fragment is still alive. onResume, which
 * also runs on return from settings, cancels that timer and checks both permissions again. When
 * both are granted the dialog dismisses itself. Otherwise each section is shown with an Allow
 * button, marked as already granted, or hidden. The needDrawOver and needUsage flags, which start
 * from the arguments, decide between marking a section and hiding it.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galberia.applocker.PermissionTimer;
import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;

import app.resources.PermissionHelper;

public class PermissionFragment extends DialogFragment implements View.OnClickListener {
    /**
     * True while a permission is still outstanding for this dialog. If a section's flag is true
     * when its permission becomes granted, the section stays visible with a disabled button
     * instead of vanishing.
     */
    boolean needDrawOver = false;
    boolean needUsage = false;
    Button drawOverButton;
    View drawOverSection;
    Button usageButton;
    View usageSection;

    PermissionTimer timer = null;

    /**
     * Guards every UI action and timer callback, because the timer may fire after the dialog or
     * the activity has gone away.
     */
    private boolean isFragmentAlive() {
        return (getDialog() != null && getActivity() != null && !getActivity().isFinishing()
                && !getActivity().isDestroyed());
    }

    @Override
    public void onClick(View v) {
        if (!isFragmentAlive()) return;

        if (v.getId() == R.id.btnUsage) {
            PermissionHelper.openUsageAccessSettings(getContext());
            TabbedActivity.skipResumeCheck = false;
            timer = new PermissionTimer(getContext(), PermissionTimer.TimerTag.USAGE_ACCESS, new PermissionTimer.Callback() {
                @Override
                public void invoke() {
                    if (isFragmentAlive()) {
                        try {
                            Intent intent = new Intent(getContext(), TabbedActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing TabbedActivity in the
                            // task and drops the activities above it, instead of stacking a new
                            // copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            timer.start();

        } else if (v.getId() == R.id.btnDrawOver) {
            PermissionHelper.openOverlaySettings(getContext());
            TabbedActivity.skipResumeCheck = false;
            timer = new PermissionTimer(getContext(), PermissionTimer.TimerTag.OVERLAY, new PermissionTimer.Callback() {
                @Override
                public void invoke() {
                    if (isFragmentAlive()) {
                        try {
                            Intent intent = new Intent(getContext(), TabbedActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }
            });
            timer.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        // Without arguments both flags stay false, so the section of any permission that is
        // already granted is hidden at once.
        if (args != null) {
            needDrawOver = args.getBoolean("needDrawOver");
            needUsage = args.getBoolean("needUsage");
        }
        return inflater.inflate(R.layout.dialog_permission, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user is back here, so the timer is no longer needed. Cancelling it stops
        // TabbedActivity from being relaunched later.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (PermissionHelper.hasUsageAccess(getContext()) && PermissionHelper.canDrawOverlays(getContext())) {
            if (isFragmentAlive())
                dismiss();
            return;
        }
        // Example: the arguments set needDrawOver to true and the user grants the overlay
        // permission. The next resume disables the button, shows the granted text and clears the
        // flag, so a further resume hides the section.
        if (PermissionHelper.canDrawOverlays(getContext())) {
            if (needDrawOver) {
                drawOverButton.setEnabled(false);
                drawOverButton.setText(getString(R.string.already_granted));
                needDrawOver = false;
            } else {
                drawOverSection.setVisibility(View.GONE);
            }
        } else {
            drawOverSection.setVisibility(View.VISIBLE);
            drawOverButton.setEnabled(true);
            drawOverButton.setText(getString(R.string.allow));
            needDrawOver = true;
        }
        if (PermissionHelper.hasUsageAccess(getContext())) {
            if (needUsage) {
                usageButton.setEnabled(false);
                usageButton.setText(getString(R.string.already_granted));
                needUsage = false;
            } else {
                usageSection.setVisibility(View.GONE);
            }
        } else {
            usageSection.setVisibility(View.VISIBLE);
            usageButton.setEnabled(true);
            usageButton.setText(getString(R.string.allow));
            needUsage = true;

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The views are bound here, before onResume first reads them.
        drawOverButton = (Button) view.findViewById(R.id.btnDrawOver);
        usageButton = (Button) view.findViewById(R.id.btnUsage);

        drawOverButton.setOnClickListener(this);
        usageButton.setOnClickListener(this);

        drawOverSection = view.findViewById(R.id.sectionDrawOverlay);
        usageSection = view.findViewById(R.id.sectionUsageAccess);


    }
}
