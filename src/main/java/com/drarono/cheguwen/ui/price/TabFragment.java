package com.drarono.cheguwen.ui.price;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.ui.fragment.TaoCheClueFragment;
import com.drarono.cheguwen.view.PagerSlidingTabStrip;

/**
 * Base for a screen of swipeable pages under a sliding tab strip. Subclasses supply the titles,
 * whose count fixes the page count, and one fragment per position.
 */
public abstract class TabFragment extends Fragment {

    protected View titleBar;
    private TextView titleView;
    PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private String[] titles;
    private View rootView;
    private Fragment currentFragment;

    protected abstract boolean hasTitleBar();

    protected abstract String getTitle();

    protected abstract String[] getTitles();

    protected abstract Fragment createFragment(int position);

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base_tab, container, false);
        titleBar = rootView.findViewById(R.id.tab_title);
        tabStrip = (PagerSlidingTabStrip)rootView.findViewById(R.id.lyl_sliding_tab);
        viewPager = (ViewPager)rootView.findViewById(R.id.lyl_viewpager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        titleView = (TextView)rootView.findViewById(R.id.tv_title);
        if (hasTitleBar()) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        titleView.setText(getTitle());
        setupViewPager();
        return rootView;
    }

    private void setupViewPager() {
        pagerAdapter = new TabPagerAdapter(g());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        // let the visible page reload after returning from a detail screen
        currentFragment = pagerAdapter.a(viewPager.getCurrentItem());
        if (currentFragment instanceof TaoCheClueFragment){
            ((TaoCheClueFragment)currentFragment).requestRefresh();
        }else if(currentFragment instanceof AppointmentFragment){
            ((AppointmentFragment)currentFragment).requestRefresh();
        }
    }

    class TabPagerAdapter extends android.support.v4.app.i {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // titles is filled here, so b() and c() only work once the adapter has been
            // constructed.
            titles = getTitles();
        }

        @Override
        public Fragment a(int position) {
            Fragment fragment = createFragment(position);
            // The page position doubles as the target request code.
            fragment.setTargetFragment(TabFragment.this, position);
            return fragment;
        }

        @Override
        public int b() {
            return titles.length;
        }

        @Override
        public CharSequence c(int position) {
            return titles[position];
        }
    }
}
