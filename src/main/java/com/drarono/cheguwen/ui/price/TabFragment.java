/*
 * Hosts child pages in a ViewPager with a SlidingTabLayout strip; subclasses supply the tab
 * titles, each page, the title text and whether the title bar is shown. onCreateView inflates the
 * layout and wires the pager, and the inner TabPagerAdapter creates pages through createFragment,
 * making this fragment their target. onActivityResult finds the visible child page and calls
 * refreshData on it when it is a TaoCheClueFragment or an AppointmentFragment.
 */
package com.drarono.cheguwen.ui.price;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.ui.fragment.TaoCheClueFragment;
import com.drarono.cheguwen.view.SlidingTabLayout;

public abstract class TabFragment extends Fragment {

    protected View titleBar;
    private TextView titleView;
    SlidingTabLayout tabStrip;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private String[] titles;
    private View rootView;
    /**
     * Kept across onActivityResult calls, so when no child page is visible, the page found last
     * time is refreshed again.
     */
    private Fragment currentFragment;

    protected abstract boolean hasTitleBar();

    protected abstract String getTitle();

    protected abstract String[] getTitles();

    protected abstract Fragment createFragment(int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base_tab, container, false);
        titleBar = rootView.findViewById(R.id.tab_title);
        tabStrip = (SlidingTabLayout)rootView.findViewById(R.id.lyl_sliding_tab);
        viewPager = (ViewPager)rootView.findViewById(R.id.lyl_viewpager);
        // A limit of 1 keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        titleView = (TextView)rootView.findViewById(R.id.tv_title);
        if (hasTitleBar()) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        titleView.setText(getTitle());
        // Runs after viewPager and tabStrip are looked up, because setupViewPager uses both.
        setupViewPager();
        return rootView;
    }

    private void setupViewPager() {
        // The child fragment manager makes the pages children of this fragment, which is the list
        // onActivityResult scans.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // let the visible page reload after returning from a detail screen
        for (Fragment page : getChildFragmentManager().getFragments()) {
            // Null entries are skipped; if several pages report themselves visible, the last one
            // found wins.
            if (page != null && page.getUserVisibleHint()) {
                currentFragment = page;
            }
        }
        // Pages of any other type are left as they are.
        if (currentFragment instanceof TaoCheClueFragment){
            ((TaoCheClueFragment)currentFragment).refreshData();
        }else if(currentFragment instanceof AppointmentFragment){
            ((AppointmentFragment)currentFragment).refreshData();
        }
    }

    class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            // titles is filled here, so getCount() and getPageTitle() only work once the adapter has
            // been constructed.
            titles = getTitles();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = createFragment(position);
            // The page's request code is its position, and getTargetFragment on the page returns
            // this TabFragment.
            fragment.setTargetFragment(TabFragment.this, position);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
