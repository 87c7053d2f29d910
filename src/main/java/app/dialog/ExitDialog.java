/*
 * Asks the user whether to leave, using a dialog fragment that cannot be cancelled and can carry a
 * banner ad. Creation logs an analytics event. The view is inflated without a title, then the
 * buttons are wired and, unless hideAds was passed in, an ad request is started. No dismisses the
 * dialog, while Yes dismisses it and finishes the hosting activity. The ad view is destroyed when
 * the dialog is dismissed or the fragment is destroyed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.galberia.applocker.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import g3.AnalyticsLogger;

public class ExitDialog extends DialogFragment implements View.OnClickListener {
    private Button yesButton;
    private Button noButton;

    private boolean hideAds;
    AdView adView;

    public ExitDialog(boolean hideAds) {
        this.hideAds = hideAds;
    }


    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            if (v.getId() == R.id.btn_no) {
                // Clearing the listener first stops a second tap from running the action again
                // before the dialog goes away.
                v.setOnClickListener(null);
                dismiss();
            } else if (v.getId() == R.id.btn_yes) {
                v.setOnClickListener(null);
                dismiss();
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        AnalyticsLogger.logExitDialogOpen(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Requested here, before the inflated view becomes the dialog's content, because window
        // features cannot be requested after that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.exit_dialog, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (adView != null)
            adView.destroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done after super.onStart, when the dialog window exists, so that the dialog spans the
        // screen width.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) {
            dismiss();
            return;
        }

        yesButton = (Button) view.findViewById(R.id.btn_yes);
        noButton = (Button) view.findViewById(R.id.btn_no);
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);

        if (!hideAds) {

            adView = (AdView) view.findViewById(R.id.banner_ad_view);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner keeps its layout visibility until an ad has actually loaded.
                    adView.setVisibility(View.VISIBLE);
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }

    }
}
