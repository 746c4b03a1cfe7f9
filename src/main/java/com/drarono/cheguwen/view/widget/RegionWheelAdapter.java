/*
 * Serves DBLocation entries to a WheelView, giving the count, the entries themselves and display
 * names cut to maxLength characters plus an ellipsis.
 */
package com.drarono.cheguwen.view.widget;

import com.drarono.cheguwen.bean.DBLocation;

import java.util.List;

/**
 * 省市区滚轮的数据：地区列表，以及每项最多显示的字数（超出部分以省略号代替）
 */
public class RegionWheelAdapter {

    private final List<DBLocation> locations;
    /**
     * 0 or less means names are never cut; WheelView.onMeasure also sizes its width from this
     * value.
     */
    private final int maxLength;

    public RegionWheelAdapter(List<DBLocation> locations, int maxLength) {
        this.locations = locations;
        this.maxLength = maxLength;
    }

    public DBLocation getLocation(int index) {
        return locations.get(index);
    }

    /**
     * 没有下级地区时列表为null，按0项处理
     */
    public int getItemsCount() {
        return locations == null ? 0 : locations.size();
    }

    String getItemText(int index) {
        String name = locations.get(index).getName();
        if (name == null) {
            return "";
        }
        // With maxLength 4, a six-character name becomes its first four characters followed by
        // "…".
        return maxLength > 0 && name.length() > maxLength ? name.substring(0, maxLength) + "…" : name;
    }

    int getMaximumLength() {
        return maxLength;
    }
}
