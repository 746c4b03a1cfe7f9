/*
 * Shows a two-level expandable list of DBLocation groups and their city lists loaded from
 * RegionDao, and returns the picked location to the caller as the "location" extra with RESULT_OK.
 * Tapping a child returns that child. Tapping the first group returns the group itself, while any
 * other group only expands or collapses. A boolean array, kept in step by expand and collapse
 * listeners, tells the inner adapter which arrow icon to draw for each group. Row heights are
 * scaled by a factor derived from the screen width, and the header and the back key both close the
 * screen.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.region.RegionDao;

import java.util.ArrayList;
import java.util.List;

public class CitySelectActivity extends SimpleBaseActivity implements View.OnClickListener {
    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;
    @ViewId(id = R.id.tv_yes)
    private TextView confirmView;
    @ViewId(id = R.id.city_ex_list)
    private ExpandableListView cityListView;

    private CityListAdapter adapter;
    private List<DBLocation> cities = new ArrayList<>();

    private LayoutInflater inflater;
    private ImageView cityMoreIcon;

    /**
     * One flag per group position, true while that group is expanded, read by getGroupView to pick
     * the arrow icon. It is allocated in initViews from the adapter's group count, so it has to
     * exist before any group can be expanded.
     */
    private boolean[] groupExpanded;
    /**
     * Multiplier handed to DensityUtils.setViewSize for group and child row heights; it stays 1.0
     * until onCreate computes it.
     */
    private float textScale = 1.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(getString(R.string.switch_city));
        // Screen width in density-independent units divided by 384, so a width of 1080 with a
        // density of 3.0 gives 360 / 384 = 0.9375 and rows come out slightly shorter; wider
        // screens give a factor above 1.
        textScale = (AppConfig.screenWidth / AppConfig.screenDensity) / 384.0f;

        headerLayout.setVisibility(View.VISIBLE);
        headerLayout.setOnClickListener(this);
        confirmView.setVisibility(View.GONE);

        initViews();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, CitySelectActivity.class);
    }

    private void initViews() {
        // Loads the group list for a fixed key; each group's getCityList supplies that group's
        // children.
        cities = RegionDao.loadRegionTree("1000000");
        adapter = new CityListAdapter(this, cities);
        // Created after the adapter so its length matches getGroupCount; a null list from the DAO
        // gives a count of 0 and a zero-length array.
        groupExpanded = new boolean[adapter.getGroupCount()];
        cityListView.setAdapter(adapter);
        cityListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                DBLocation area = (DBLocation) adapter.getChild(groupPosition, childPosition);
                String name = area.getName();
                // Names longer than four characters are cut to their first four characters plus
                // "...", so a six-character name comes back as four characters and an ellipsis.
                // The change is written onto the DBLocation object itself before it is put into
                // the result.
                if (name.length() > 4) {
                    name = name.substring(0, 4) + "...";
                    area.setName(name);
                }
                Intent result = new Intent();
                result.putExtra("location", area);
                setResult(RESULT_OK, result);
                finish();
                return false;
            }
        });
        cityListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                DBLocation province = (DBLocation) adapter.getGroup(groupPosition);
                // Only the first group is returned as a selection and closes the screen. Returning
                // false for every group lets the list still run its default expand or collapse on
                // the others.
                if (groupPosition == 0) {
                    Intent result = new Intent();
                    result.putExtra("location", province);
                    setResult(RESULT_OK, result);
                    finish();
                }
                return false;
            }
        });

        //remove indicator of the exlist
        cityListView.setGroupIndicator(null);

        // The adapter's row methods inflate their layouts through this field.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        setGroupListeners(cityListView);
    }

    /**
     * Set listeners that maintain the groupExpanded array
     */
    private void setGroupListeners(ExpandableListView listView) {

        ExpandableListView.OnGroupCollapseListener collapseListener = new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                groupExpanded[groupPosition] = false;
            }
        };

        ExpandableListView.OnGroupExpandListener expandListener = new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                groupExpanded[groupPosition] = true;
            }
        };

        listView.setOnGroupCollapseListener(collapseListener);
        listView.setOnGroupExpandListener(expandListener);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Releasing the back key is routed through the header's click handler, which
                // finishes the activity; super.onKeyUp still runs afterwards.
                headerLayout.performClick();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
        }
    }

    /**
     * Adapter over the loaded group list that reads the outer activity's inflater, textScale and
     * groupExpanded fields. Group and child ids come from parsing each location's area id with
     * Long.parseLong, which is what lets hasStableIds return true; an area id that is not a number
     * makes that call throw NumberFormatException.
     */
    class CityListAdapter extends BaseExpandableListAdapter {

        Context context;
        List<DBLocation> cities = null;

        CityListAdapter(Context context, List<DBLocation> lists) {
            this.context = context;
            this.cities = lists;
        }

        @Override
        public int getGroupCount() {
            return cities == null ? 0 : cities.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose city list is null is shown with no children.
            return cities.get(groupPosition).getCityList() == null ? 0 : cities.get(groupPosition).getCityList().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return cities.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return cities.get(groupPosition).getCityList().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return Long.parseLong(cities.get(groupPosition).getAreaId());
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return Long.parseLong(cities.get(groupPosition).getCityList().get(childPosition).getAreaId());
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Each call builds the group row from its layout, sets the row height to 38 scaled by
            // textScale, and labels it with the group's name.
            convertView = inflater.inflate(R.layout.layout_expand_list_title, parent, false);
            TextView title = (TextView) convertView.findViewById(R.id.tv_title);
            RelativeLayout group = (RelativeLayout) convertView.findViewById(R.id.rl_city_selected);
            // This activity field is overwritten on every call, so it holds the icon of whichever
            // group row was built most recently.
            cityMoreIcon = (ImageView)convertView.findViewById(R.id.city_more);
            DensityUtils.setViewSize(context, group, 0, 38, textScale);
            title.setText(cities.get(groupPosition).getName());

            // The first group, which is selected directly instead of expanded, hides its arrow
            // icon.
            if(groupPosition == 0){
                cityMoreIcon.setVisibility(View.GONE);
            }

            // The icon follows the groupExpanded flag rather than the isExpanded argument:
            // select_city for an expanded group, icon_info_more for a collapsed one.
            if (groupExpanded[groupPosition]) {
                cityMoreIcon.setImageDrawable(getResources()
                        .getDrawable(R.mipmap.select_city));
            } else {
                cityMoreIcon.setImageDrawable(getResources()
                        .getDrawable(R.mipmap.icon_info_more));
            }


            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Child rows reuse convertView when one is passed in; the row height is set to 40
            // scaled by textScale.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_city_select_item, parent, false);
            }
            LinearLayout child = (LinearLayout)convertView.findViewById(R.id.ll_city_item);
            DensityUtils.setViewSize(context, child, 0, 40, textScale);
            TextView name = (TextView)convertView.findViewById(R.id.tv_city_name);
            name.setText(cities.get(groupPosition).getCityList().get(childPosition).getName());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.city_select_activity;
    }
}
