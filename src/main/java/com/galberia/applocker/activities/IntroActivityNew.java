/*
 * Runs a three-page onboarding flow (privacy, lock type, email) in a pager whose swiping is turned
 * off, so pages change only through goToPage. While a page scrolls, the pager background blends
 * between per-page colours, and page selections are logged as analytics screens. The root view is
 * laid out edge to edge and padded by the system bar insets. An anchored adaptive banner is sized
 * first, its container is given that height, and the ad request is then posted to a main-thread
 * handler that onDestroy clears.
 */
package com.galberia.applocker.activities;

import android.animation.ArgbEvaluator;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galberia.applocker.CustomViewPager;
import com.galberia.applocker.R;
import com.galberia.applocker.fragments.introfragments.IntroFragmentSetLockType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import g3.AnalyticsLogger;
import ui.intro.EmailIntroFragment;
import ui.intro.PrivacyIntroFragment;
import app.locker.store.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class IntroActivityNew extends AppCompatActivity {

    /**
     * Computed once in setupAdView and read later by the posted load, so it must be set before
     * loadBannerAd runs.
     */
    private AdSize adSize;

    private LinearLayout adContainer;

    private AdView adView;


    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private CustomViewPager viewPager;

    private IntroPagerAdapter pagerAdapter;

    /**
     * Created in onCreate before setupAdView, because loadBannerAd posts to it. onDestroy removes
     * its pending posts.
     */
    private Handler handler;

    private AdSize computeAdSize() {
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, AdSize.FULL_WIDTH);
    }

    private void loadBannerAd() {
        if (!isFinishing()) {
            // Posting defers the load to a later main-loop turn, so the activity may have closed
            // by then; the inner check repeats the state test for that reason.
            handler.post(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    adView.setAdUnitId(getString(R.string.banner_intro));
                    adView.setAdSize(adSize);

                    adView.loadAd(new AdRequest.Builder().build());
                }
            });

        }
    }

    /**
     * Pages appear in the order they are added, so index 1 is the lock-type page that goToPage(-1)
     * jumps to.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new PrivacyIntroFragment());
        pagerAdapter.addFragment(new IntroFragmentSetLockType());
        pagerAdapter.addFragment(new EmailIntroFragment());
        viewPager.setAdapter(pagerAdapter);
    }


    private void setupAdView() {
        adView = new AdView(this);
        adSize = computeAdSize();
        adContainer = findViewById(R.id.ad_container);
        adContainer.addView(adView);
        ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
        // The container gets the banner's pixel height before any ad loads, so the layout reserves
        // the space up front rather than growing when the ad arrives.
        layoutParams.height = adSize.getHeightInPixels(this);
        adContainer.setLayoutParams(layoutParams);
        loadBannerAd();
    }

    /**
     * -1 means "move on from the intro". With no saved settings it goes to page 1 (lock type).
     * Otherwise it opens TabbedActivity and finishes this screen. Any other value is used as the
     * page index directly.
     */
    public void goToPage(int page) {
        if (page == -1) {
            if (AppConfig.getInstance(getApplicationContext()).getSettingsStore().loadSettings() == null) {
                viewPager.setCurrentItem(1, true);
            } else {
                TabbedActivity.launch(this,true,false);
                finish();
            }
        } else
            viewPager.setCurrentItem(page, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window draws behind the system bars; the insets
        // listener below adds the matching padding back.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro_new);

        handler = new Handler();

        viewPager = findViewById(R.id.view_pager);
        viewPager.setPagingEnabled(false);
        setupViewPager(viewPager);

        // Background colors for each intro page
        final Integer[] colors = {
                getResources().getColor(R.color.colorWhite),
                getResources().getColor(R.color.colorPrimary),
                getResources().getColor(R.color.colorPrimary),};

        // Set the onPageChangeListener
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Both bounds keep position + 1 valid. Example: position 0 with offset 0.5 gives a
                // colour halfway between white and primary. On the last page (position 2) it falls
                // to the last colour.
                if (position < (pagerAdapter.getCount() - 1)
                        && position < (colors.length - 1))
                    viewPager.setBackgroundColor((Integer) argbEvaluator.evaluate(
                            positionOffset,
                            colors[position],
                            colors[position + 1]
                    ));
                else
                    viewPager.setBackgroundColor(colors[colors.length - 1]);

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is not logged here, because onCreate already logs the privacy screen when
                // the activity opens.
                if (position == 1) {
                    AnalyticsLogger.logScreen(IntroActivityNew.this, "screen_intro_set_lock_type");
                }
                if (position == 2) {
                    AnalyticsLogger.logScreen(IntroActivityNew.this, "screen_intro_set_email");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        AnalyticsLogger.logIntroOpen(this);
        AnalyticsLogger.logScreen(this, "screen_intro_privacy_policy");


        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root),(view, windowInsets) -> {
            Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);

            // Returning CONSUMED keeps child views from applying the same insets a second time.
            return WindowInsetsCompat.CONSUMED;
        });

        setupAdView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        // Destroys the banner created in setupAdView. The null check covers an activity destroyed
        // before setupAdView ran.
        if (adView != null) adView.destroy();
    }

    /**
     * FragmentPagerAdapter serves the fragment instances stored in the list, so getItem returns
     * the same object for a given index each time.
     */
    class IntroPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();

        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

    }
}
