/*
 * Lists the car series of one brand for the chosen city and opens the style picker for a tapped
 * series. loadSeries reads the brand and city from the intent and shows the brand header. It then
 * fills the series list the expandable adapter already holds and expands every group. A series tap
 * starts SelectStyleActivity with request code 10005, and any RESULT_OK that comes back is handed
 * unchanged to this screen's caller before this screen closes. The header tap and the back key
 * return result code 2, while the cancel view goes to the main activity instead.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.bean.CarSeries;
import com.drarono.cheguwen.bean.CarSeriesBean;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectSeriesActivity extends SimpleBaseActivity {

    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;

    @ViewId(id = R.id.tv_yes)
    private TextView confirmView;

    @ViewId(id = R.id.ex_list)
    private ExpandableListView expandList;

    @ViewId(id = R.id.iv_car_logo)
    ImageView carLogo;
    @ViewId(id = R.id.tv_car_brand)
    TextView brandNameView;
    @ViewId(id = R.id.iv_next)
    ImageView nextIcon;

    private SeriesAdapter adapter;

    /**
     * Brand and city come from the intent in loadSeries and are forwarded with each series tap.
     */
    private CarBrand brand;
    private City city;
    /**
     * The same list object the adapter holds as its groups. The response is added into it rather
     * than replacing it, so the adapter sees the new data after notifyDataSetChanged.
     */
    private List<CarSeriesBean> series = new ArrayList<CarSeriesBean>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        setupHeader();
        setupList();

        loadSeries();
    }

    private void setupList() {
        // The adapter keeps a reference to series, which is still empty at this point.
        adapter = new SeriesAdapter(this, series);
        expandList.setAdapter(adapter);

        expandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groups stay expanded; ignore clicks on them
                return true;
            }
        });

        expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Forwards the city, the brand, the tapped CarSeries and this screen's own "order"
                // extra. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                // SelectStyleActivity in the task.
                startActivityForResult(new Intent(SelectSeriesActivity.this, SelectStyleActivity.class).
                        setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("city", city).
                        putExtra("brand", brand).putExtra("serial",
                        (CarSeries) adapter.getChild(groupPosition, childPosition)).
                        putExtra("order", getIntent().getSerializableExtra("order")), 10005);

                MobclickAgent.onEvent(SelectSeriesActivity.this, "order_car_list");
                return false;
            }
        });

        // No group arrow is shown, since groups cannot be collapsed.
        expandList.setGroupIndicator(null);

        // Created before loadSeries runs, because the request passes it in to show progress and
        // the empty view.
        presenter = new LoadingHelper(this, expandList);
        presenter.setEmptyText(getString(R.string.no_data_series));
    }

    private void setupHeader() {
        titleView.setText(R.string.title_activity_select_series);
        // The confirm view becomes a cancel button and shares the listener below with the header.
        confirmView.setText(R.string.cancel);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Header path: result code 2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so
                // the caller's onActivityResult can tell this path apart.
                if (v.getId() == R.id.lyt_header) {
                    setResult(2);
                    finish();

                    MobclickAgent.onEvent(SelectSeriesActivity.this, "order_car_rebrand");
                } else {
                    // Cancel view: hands off to AccountUtils.startMainActivity, and this listener
                    // sets no result.
                    AccountUtils.startMainActivity(SelectSeriesActivity.this);
                    switch (AppConfig.orderSource) {
                        case 1:
                            MobclickAgent.onEvent(SelectSeriesActivity.this, "order_car_cancel");
                            break;
                        case 2:
                            MobclickAgent.onEvent(SelectSeriesActivity.this, "order_carseries_cancel_shop");
                            break;
                    }
                }
            }
        };


        headerLayout.setOnClickListener(listener);
        confirmView.setOnClickListener(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through the header click, so it returns code 2 just like a header tap.
        // Returning true stops the default back handling, which would close the screen with
        // RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            headerLayout.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_series;
    }


    public void loadSeries() {
        // The "brand" and "city" extras must both be present, since their getters are called
        // without a null check.
        brand = (CarBrand) getIntent().getSerializableExtra("brand");

        ImageUtils.display(brand.getLogo(), carLogo, ImageUtils.brandImageOptions);
        brandNameView.setText(brand.getMbrand_name());
        // The header only shows the brand here, so its next arrow is hidden.
        nextIcon.setVisibility(View.INVISIBLE);

        Map map = new HashMap<>();
        map.put("service", "bitauto.carseriallist");
        city = (City) getIntent().getSerializableExtra("city");
        map.put("city_id", city.getCity_id());
        map.put("mbrand_id", brand.getMbrand_id());
        // The mode is sent as text, e.g. orderSource 2 becomes "2".
        map.put("source", AppConfig.orderSource + "");

        new NetworkRequester(this).requestJsonWithProgress(new TypeToken<List<CarSeriesBean>>() {
                                                           }, map, presenter, "3",
                new HttpErrorCallback<List<CarSeriesBean>>() {
                    @Override
                    public void onResponse(List<CarSeriesBean> response, String from) {
                        // Appends to the list the adapter holds, so calling loadSeries a second
                        // time would add every group again.
                        series.addAll(response);
                        adapter.notifyDataSetChanged();
                        // Every group is expanded because group clicks are swallowed, so a
                        // collapsed group could never be opened.
                        for (int i = 0; i < series.size(); i++) {
                            expandList.expandGroup(i);
                        }

                        // An empty response shows the no-series text; otherwise the list content
                        // is made visible.
                        if (response.isEmpty()) {
                            presenter.showEmpty();
                        } else {
                            presenter.showContent();
                        }

                    }
                });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK, from any request code, is passed back. Any other result leaves this
        // screen open so another series can be picked.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }

    }

    /**
     * Expandable adapter over CarSeriesBean groups, each holding a serial_list of CarSeries
     * children.
     */
    class SeriesAdapter extends BaseExpandableListAdapter {
        Context context;
        List<CarSeriesBean> groups;

        SeriesAdapter(Context context, List<CarSeriesBean> groups) {
            this.context = context;
            this.groups = groups;
        }

        @Override
        public int getGroupCount() {
            // A null list counts as zero groups. The other methods assume a non-null list and a
            // non-null serial_list in each group.
            return groups == null ? 0 : groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).getSerial_list().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getSerial_list().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Parsed from the brand_id string, so a non-numeric value throws
            // NumberFormatException; child ids are parsed from serial_id the same way.
            return Long.parseLong(groups.get(groupPosition).getBrand_id());
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return Long.parseLong(groups.get(groupPosition).getSerial_list().get(childPosition).getSerial_id());
        }

        @Override
        public boolean hasStableIds() {
            // Declaring stable ids requires each group and child id to stay the same for the same
            // item across data changes.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating with attachToRoot false takes layout params from parent without adding
                // the view, which the list adds itself.
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_expand_list_title, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.tv_title);
            textView.setText(groups.get(groupPosition).getBrand_name());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_series_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.tv_series_name);
            textView.setText(groups.get(groupPosition).getSerial_list().get(childPosition).getSerial_name());

            ImageView carLogo = (ImageView) convertView.findViewById(R.id.iv_series_logo);
            // Series photos reuse the brand image options.
            ImageUtils.display(groups.get(groupPosition).getSerial_list().get(childPosition).getSerial_photo(), carLogo, ImageUtils.brandImageOptions);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
