/*
 * Shows two commission tabs, settled and pending, in a sliding tab bar over a view pager. Each
 * page is a CommissionListFragment whose "type" argument is its tab index. On every resume the
 * pager area shows its content when a user is logged in, and a not-logged-in state otherwise.
 */
package com.drarono.cheguwen.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.feedss.lib.ViewInjector;
import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.ui.BaseFragment;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.view.SlidingTabLayout;

public class CommissionFragment extends BaseFragment {

    @ViewId(id = R.id.sliding_tab)
    SlidingTabLayout tabLayout;
    @ViewId(id = R.id.viewpager)
    ViewPager viewPager;
    CommissionPagerAdapter pagerAdapter;

    private LoadingHelper stateHelper;


    @Override
    protected View createContentView() {
        // Views are injected into the annotated fields right after inflation, so tabLayout and
        // viewPager are set before onViewCreated uses them.
        rootView = View.inflate(context, R.layout.fragment_commission, null);
        ViewInjector.inject(this, rootView);
        return rootView;
    }

    public static CommissionFragment newInstance() {
        return new CommissionFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pages are attached through this fragment's own FragmentManager.
        pagerAdapter = new CommissionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setViewPager(viewPager);
        stateHelper = new LoadingHelper(getActivity(), view.findViewById(R.id.ly_tab_viewpager));

        // Only page selection is used, to log an analytics event; the scroll callbacks do nothing.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                MobclickAgent.onEvent(context, "commissio_navbtn");

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (UserManager.getInstance().isLoggedIn()) {
            stateHelper.showContent();
        } else {
            stateHelper.showNotLogin();
        }
    }

    @Override
    public void initData() {
    }


    /**
     * Serves the pages: positions 0 and 1 map to the two titles and become the "type" argument,
     * which CommissionListFragment turns into status 1 or 2 for its request.
     */
    class CommissionPagerAdapter extends FragmentStatePagerAdapter {
        String[] titles = {"已结佣金", "待结佣金"};

        public CommissionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("type", position);
            // A new page fragment is built each time the pager asks for one; the state adapter
            // keeps the saved state of pages it drops.
            return Fragment.instantiate(getActivity(), CommissionListFragment.class.getName(), args);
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
