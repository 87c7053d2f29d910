/*
 * Walks the user through the permissions the locker still lacks, with one pager page per missing
 * permission, and then hands off to LauncherActivity. setupViewPager decides which pages exist and
 * records their positions in the index fields. onRestart checks the current page's permission
 * whenever the activity returns to the foreground, and moves on once it is granted. The dots row
 * and the "step N of M" label are redrawn from lastPageIndex whenever pageChangeListener's b runs,
 * and once in onCreate. Tab touches are swallowed, so the pages only advance through this code.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.w;
import android.support.v4.f.au;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity implements TabLayout.b
{
    /**
     * Rebuilt from scratch by every updateDots call, with one TextView per page.
     */
    private TextView[] dots;
    IntroActivity.IntroPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    /**
     * Each page index holds the pager position of that permission page, or -1 when the page was
     * not added. lastPageIndex is the position of the final page, so the page count is
     * lastPageIndex + 1, and it is 0 pages while it stays -1.
     */
    int overlayPageIndex = -1;
    int lockPageIndex = -1;
    int usagePageIndex = -1;
    int lastPageIndex = -1;
    private LinearLayout dotsLayout;
    TextView stepText;
    au.f pageChangeListener = new au.f()
    {
        public void a(int value)
        {

        }

        public void a(int position, float offset, int offsetPixels)
        {

        }

        // Redraws the dots for the given position and rewrites the step label. The label takes the
        // pager's current item, not the argument, plus one, with lastPageIndex + 1 as the total:
        // on the second of two pages this gives 2 and 2.
        public void b(int position)
        {
            IntroActivity.this.updateDots(position);
            stepText.setText(getResources().getString(R.string.step) + " " + (viewPager.getCurrentItem() + 1) + " " + getResources().getString(R.string.of) + " " + (lastPageIndex + 1));
        }
    };

    // Consumes touches on the tabs so pages cannot be switched by tapping them
    void disableTabTouch()
    {
        // This assumes the TabLayout's first child is a LinearLayout with one child view per tab;
        // any other layout makes the cast throw ClassCastException.
        LinearLayout tabStrip = (LinearLayout)this.tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View view, MotionEvent event)
                {
                    return true;
                }
            });
        }
    }

    /**
     * Finishing here keeps Back from returning to the intro, and LauncherActivity then picks the
     * next screen again from the current permissions.
     */
    void goToLauncher()
    {
        startActivity(new Intent(this, LauncherActivity.class));
        finish();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        dotsLayout = ((LinearLayout)findViewById(R.id.layoutDots));
        stepText = ((TextView)findViewById(R.id.tv_step));
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        this.tabLayout = ((TabLayout)findViewById(R.id.tabLayout));
        this.tabLayout.setTabGravity(0);
        this.viewPager = ((CustomViewPager)findViewById(R.id.pager));
        this.viewPager.setPagingEnabled(false);
        // This must run before updateDots and the label code below, because it is what sets
        // lastPageIndex, and both of them size their output from it.
        setupViewPager(this.viewPager);
        this.viewPager.a(this.pageChangeListener);
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.tabLayout.a(this);
        disableTabTouch();
        // When setupViewPager added no pages, lastPageIndex is still -1, so no dots are drawn and
        // the activity is already finishing toward the launcher.
        updateDots(0);
        stepText.setText(getResources().getString(R.string.step) + " " + (viewPager.getCurrentItem() + 1) + " " + getResources().getString(R.string.of) + " " + (lastPageIndex + 1));
    }

    protected void onRestart()
    {
        super.onRestart();
        // The page shown is matched against the recorded indices. If its permission is now
        // granted, the next position is passed to the pager when more pages follow, and
        // goToLauncher runs on the final page. If the permission is still missing, the user stays
        // on the same page.
        if (this.viewPager.getCurrentItem() == this.lockPageIndex)
        {
            if (DeviceUtils.hasLockPermission(getApplicationContext()))
            {
                if (this.viewPager.getCurrentItem() < this.lastPageIndex)
                {
                    this.viewPager.a(this.viewPager.getCurrentItem() + 1, false);
                    return;
                }
                goToLauncher();
                return;
            }
        }
        else if (this.viewPager.getCurrentItem() == this.overlayPageIndex)
        {
            if (DeviceUtils.hasOverlayPermission(getApplicationContext()))
            {
                if (this.viewPager.getCurrentItem() < this.lastPageIndex)
                {
                    this.viewPager.a(this.viewPager.getCurrentItem() + 1, false);
                    return;
                }
                goToLauncher();
                return;
            }
        }
        else if ((this.viewPager.getCurrentItem() == this.usagePageIndex) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
        {
            if (DeviceUtils.hasUsageAccess(getApplicationContext()))
            {
                if (this.viewPager.getCurrentItem() < this.lastPageIndex)
                {
                    this.viewPager.a(this.viewPager.getCurrentItem() + 1, false);
                    return;
                }
                goToLauncher();
                return;
            }
            Log.d("usage", "onRestart: FALSE");
            return;
        }
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Pages are added in a fixed order, lock first and then usage. Each add increments
     * lastPageIndex first and uses the new index plus one as the title. For example, with both
     * permissions missing, the lock page gets index 0 and title "1", and the usage page gets index
     * 1 and title "2".
     */
    private void setupViewPager(au pager)
    {
        this.pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
        if (!DeviceUtils.hasLockPermission(getApplicationContext()))
        {
            this.lastPageIndex += 1;
            this.pagerAdapter.addFragment(new LockPermissionFragment(), Integer.toString(1 + this.lastPageIndex));
            this.lockPageIndex = this.lastPageIndex;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Intent usageIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
            // resolveActivity returns null when no activity handles the usage access settings
            // action. In that case the page is skipped even if access is missing, because the user
            // would have nowhere to grant it.
            if ((usageIntent.resolveActivity(getPackageManager()) != null) && (!DeviceUtils.hasUsageAccess(getApplicationContext())))
            {
                this.lastPageIndex += 1;
                this.pagerAdapter.addFragment(new UsageAccessFragment(), Integer.toString(1 + this.lastPageIndex));
                this.usagePageIndex = this.lastPageIndex;
                Log.d("TAG", this.usagePageIndex + "");
            }
        }
        pager.setAdapter(this.pagerAdapter);
        // When no page was needed, lastPageIndex stays -1 and the user goes straight to the
        // launcher.
        if (this.lastPageIndex < 0) {
            goToLauncher();
        }
    }

    private void updateDots(int currentPage)
    {
        // The array has lastPageIndex + 1 entries, and the old dot views are removed first so
        // repeated calls never stack rows.
        this.dots = new TextView[1 + this.lastPageIndex];
        Log.d("num", "addBottomDots: " + this.lastPageIndex);
        this.dotsLayout.removeAllViews();
        for (int i = 0; i < this.dots.length; i++)
        {
            this.dots[i] = new TextView(this);
            // The two-argument fromHtml is used from Android N on and the older overload below N,
            // and both render the same entity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.dots[i].setText(Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY));
            } else {
                this.dots[i].setText(Html.fromHtml("&#8226;"));
            }
            this.dots[i].setTextSize(40.0F);
            this.dots[i].setTextColor(android.support.v4.b.a.d.b(getResources(), R.color.colorPrimaryDark, null));
            this.dotsLayout.addView(this.dots[i]);
        }
        // This guard avoids indexing an empty array when there are no pages. Otherwise currentPage
        // must lie between 0 and lastPageIndex, or the array access throws.
        if (this.dots.length > 0) {
            this.dots[currentPage].setTextColor(android.support.v4.b.a.d.b(getResources(), R.color.colorWhite, null));
        }
    }

    public void a(TabLayout.Tab tab)
    {
        // Keeps the pager in step with the tab passed in by selecting the item at that tab's
        // position.
        this.viewPager.setCurrentItem(tab.getPosition());
    }

    public void b(TabLayout.Tab tab) {}

    public void c(TabLayout.Tab tab) {}

    /**
     * Holds two parallel lists in which entry i of each belongs to the same page, and addFragment
     * keeps them the same length. a and c read the fragment and the title at a position, and b
     * returns the page count. A position outside 0..size-1 throws IndexOutOfBoundsException from
     * List.get.
     */
    class IntroPagerAdapter extends w
    {
        private final List<Fragment> fragments;
        private final List<String> titles;

        public IntroPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
            this.fragments = new ArrayList();
            this.titles = new ArrayList();
        }

        public Fragment a(int position)
        {
            return this.fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title)
        {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        public int b()
        {
            return this.fragments.size();
        }

        public CharSequence c(int position)
        {
            return this.titles.get(position);
        }
    }
}
