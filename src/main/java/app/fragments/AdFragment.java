/*
 * Shows one page holding a banner ad and play and close buttons, and must be nested inside a
 * HomeFragment. Close hands a back press to the host activity, and play asks the parent
 * HomeFragment to return to its first page. The banner starts hidden and is requested only when
 * the settings store does not report a pro user. The listener then shows it or hides it depending
 * on the load result, and onDestroy destroys the ad view along with the fragment.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.locker.store.AppConfig;
import app.vault.VaultPreferences;
import com.galberia.applocker.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class AdFragment extends Fragment {
    private View rootView;
    private View playButton;
    private View closeButton;
    private VaultPreferences settings;
    private AdView adView;

    /**
     * Stores the position under "pos" in the arguments; nothing shown here reads it back.
     */
    public static AdFragment newInstance(int pos) {
        AdFragment fragment = new AdFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a default request with no extras and starts the load; the banner becomes visible only
     * in onAdLoaded, and a failed load sets it to GONE.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ad_fragment3, container, false);
        playButton = rootView.findViewById(R.id.btn_play);
        closeButton = rootView.findViewById(R.id.btn_close);
        settings = VaultPreferences.getInstance(getContext());
        adView = rootView.findViewById(R.id.banner_adView);
        // The null check skips clicks that arrive after the fragment has been detached from its
        // activity.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // getParentFragment is cast straight to HomeFragment, so this fragment must be hosted as
        // that fragment's child.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {
                    ((HomeFragment) getParentFragment()).resetToFirstPage();
                }
            }
        });
        // Hidden first so no empty banner takes space before a result arrives; pro users never
        // send a request.
        adView.setVisibility(View.GONE);
        if (AppConfig.getInstance(getContext()).getSettingsStore().isPro()) {
            adView.setVisibility(View.GONE);
        } else {
            loadAd();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView is null only if the view was never created; destroy releases the banner's
        // resources.
        if (adView != null) {
            adView.destroy();
        }
    }
}
