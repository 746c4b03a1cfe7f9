/*
 * Lets the user pick a car series for the brand passed in the "brand" extra, within used-car
 * condition search. initList reads the brand, wires the list and the loading helper, then requests
 * that brand's series by its mbrand_id. The response is a list of groups whose series lists are
 * flattened, behind an added entry for all series, into the one list the adapter shares with the
 * activity. Tapping a row returns the series under "serial" and the brand under "brand" with
 * RESULT_OK; the header and the back key close the screen without a result.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.SimpleListAdapter;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.bean.UsedCarSeries;
import com.drarono.cheguwen.bean.UsedCarSeriesBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 二手车 条件搜索 选择车系的界面
 */
public class UsedCarSelectSeriesActivity extends SimpleBaseActivity implements View.OnClickListener {
    @ViewId(id = R.id.tv_used_car_title)
    private TextView title;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout header;
    @ViewId(id = R.id.list)
    private ListView listView;

    private SeriesAdapter seriesAdapter;
    private CarBrand brand;
    /**
     * This is the same list object the adapter is constructed with, so entries appended in the
     * response callback are what the adapter shows.
     */
    private List<UsedCarSeries> series = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        initHeader();
        initList();
    }

    /**
     * 初始化列表
     */
    private void initList() {
        // The brand must be present, since its mbrand_id is read below to build the request.
        brand = (CarBrand) getIntent().getSerializableExtra("brand");
        seriesAdapter = new SeriesAdapter(this, series);
        listView.setAdapter(seriesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("serial", seriesAdapter.getSeries(position));
                // The brand goes back with the series, so the caller gets both in one result.
                intent.putExtra("brand", brand);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        presenter = new LoadingHelper(this, listView);
        // This text is shown when the response holds no groups.
        presenter.setEmptyText(getString(R.string.no_series));
        loadSeries(brand.getMbrand_id());
    }

    /**
     * 初始化头部栏 返回按钮进行监听
     */
    private void initHeader() {
        title.setText(getString(R.string.condition_style));
        header.setVisibility(View.VISIBLE);
        header.setOnClickListener(this);
    }

    /**
     * 加载车系数据
     */
    private void loadSeries(String mbrand_id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("service", "bitauto.carseriallist");
        params.put("source", "4");
        params.put("mbrand_id", mbrand_id);
        NetworkRequester requester = new NetworkRequester(this);
        TypeToken<List<UsedCarSeriesBean>> reference = new TypeToken<List<UsedCarSeriesBean>>() {
        };
        requester.requestJsonWithProgress(reference, params, presenter, "3", new HttpErrorCallback<List<UsedCarSeriesBean>>() {
            @Override
            public void onResponse(List<UsedCarSeriesBean> series, String message) {
                // The parameter shadows the series field, hence the qualified field references
                // below; a null or empty response shows the empty state and leaves the list
                // untouched.
                if (series == null || series.isEmpty()) {
                    presenter.showEmpty();
                } else {
                    // The added entry has serial_id "0" and comes first: groups holding 3 and 2
                    // series give a list of 6, with it at position 0.
                    UsedCarSeries allStyle = new UsedCarSeries();
                    allStyle.setSerial_id("0");
                    allStyle.setSerial_name(getString(R.string.used_car_all_style));
                    UsedCarSelectSeriesActivity.this.series.add(allStyle);

                    int letterCount = series.size();
                    for (int i = 0; i < letterCount; i++) {
                        // Each group's serial_list is appended in response order; nothing here
                        // sorts or removes duplicates.
                        UsedCarSelectSeriesActivity.this.series.addAll(series.get(i).getSerial_list());
                    }
                    // setSeries itself calls notifyDataSetChanged, so the list redraws here.
                    seriesAdapter.setSeries(UsedCarSelectSeriesActivity.this.series);
                    seriesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_used_car_search_condition;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the header click, which finishes in onClick.
            header.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Adapter over a list of UsedCarSeries held by reference; rows show the series names, and
     * positions double as item ids.
     */
    class SeriesAdapter extends SimpleListAdapter {
        List<UsedCarSeries> series;
        Context context;

        public SeriesAdapter(Context context, List<UsedCarSeries> series) {
            super(context);
            this.context = context;
            this.series = series;
        }

        public void setSeries(List<UsedCarSeries> series) {
            this.series = series;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return series.size();
        }

        @Override
        public Object getItem(int position) {
            return getSeries(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Relies on List.get, so a position outside the list throws IndexOutOfBoundsException.
         */
        public UsedCarSeries getSeries(int position) {
            return series.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is given, caching its two child views in a
            // ViewHolder tag that recycled rows reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.layout_used_car_selected_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_used_car_item_name);
                holder.checkedView = (ImageView) convertView.findViewById(R.id.iv_used_car_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(getSeries(position).getSerial_name());
            // INVISIBLE hides the check mark on every row but keeps its space in the row layout.
            holder.checkedView.setVisibility(View.INVISIBLE);
            return convertView;
        }

        class ViewHolder {
            TextView nameView;
            ImageView checkedView;
        }
    }
}
