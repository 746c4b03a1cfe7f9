/*
 * A titled tab page whose tab labels come from the clue_tabs array; position 0 builds
 * AppointmentFragment and every other position TaoCheClueFragment, so the array's first entry must
 * label the appointment page.
 */
package com.drarono.cheguwen.ui.price;

import android.support.v4.app.Fragment;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.ui.fragment.TaoCheClueFragment;

/**
 * 线索页：新车线索（AppointmentFragment）和二手车线索（TaoCheClueFragment）两页。
 */
public class ClueTabFragment extends TabFragment {

    @Override
    protected boolean hasTitleBar() {
        return true;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.tab_clue);
    }

    @Override
    protected String[] getTitles() {
        return getResources().getStringArray(R.array.clue_tabs);
    }

    @Override
    protected Fragment createFragment(int position) {
        return position == 0 ? AppointmentFragment.newInstance() : TaoCheClueFragment.newInstance();
    }
}
