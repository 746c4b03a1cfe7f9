/*
 * A tab page with no title bar, so its title is empty; each entry of community_tabs becomes one
 * ClueFragment given its own position, so reordering the array changes which rule_id each label
 * shows.
 */
package com.drarono.cheguwen.ui.price;

import android.support.v4.app.Fragment;

import com.drarono.cheguwen.R;

/**
 * 社区：每个分类一页 ClueFragment，第 n 页（从 0 起）的 rule_id 为 n（0 全部）。
 */
public class CommunityFragment extends TabFragment {

    @Override
    protected boolean hasTitleBar() {
        return false;
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected String[] getTitles() {
        return getResources().getStringArray(R.array.community_tabs);
    }

    @Override
    protected Fragment createFragment(int position) {
        return ClueFragment.newInstance(position);
    }
}
