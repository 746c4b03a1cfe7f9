/*
 * Two parallel constant arrays where TITLES[i] pairs with ICON_IDS[i]; for example, index 3 pairs
 * 线索管理 with clue_master.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.R;

import java.io.Serializable;

/**
 * Seven labels and seven icon ids in matching order; add or remove entries in both arrays
 * together.
 */
public class LeftMenuData implements Serializable {
    /**
     * The spaces inside some titles are part of the displayed text.
     */
    public static final String[] TITLES = {
            "首        页", "我的订单", "佣金查看",
            "线索管理", "系统消息", "联  系  人",
            "通用设置"
    };

    public static final int[] ICON_IDS = {
            R.mipmap.set_1, R.mipmap.set_2, R.mipmap.set_3,
            R.mipmap.clue_master, R.mipmap.set_9, R.mipmap.set_6,
            R.mipmap.set_7
    };
}
