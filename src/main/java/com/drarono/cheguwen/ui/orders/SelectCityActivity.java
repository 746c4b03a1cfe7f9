/*
 * Shows a city list loaded from the server next to the city found by GPS, and passes the city the
 * user picks on to the next step. setup starts locating and loading the list at the same time, so
 * either may finish first. The GPS city name is matched in the background against the local region
 * table to find its area id, which is saved as the user's position. The location listener is
 * removed after the first fix, after an error, and when the activity is destroyed. The header and
 * the back key finish with RESULT_CANCELED.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.region.RegionDao;
import com.drarono.cheguwen.engine.location.Location;
import com.drarono.cheguwen.engine.location.LocationListener;
import com.drarono.cheguwen.engine.location.LocationManager;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * City picker with GPS location. A chosen city is cached in Hawk under "city". It is handed on
 * either by starting SelectBrandActivity (when creatingOrder) or by result code 1.
 */
public class SelectCityActivity extends SimpleBaseActivity implements LocationListener {

    @ViewId(value = R.id.tv_title)
    private TextView tv_title;
    @ViewId(value = R.id.lyt_header)
    private RelativeLayout lyt_header;
    @ViewId(value = R.id.tv_yes)
    private TextView tv_yes;
    @ViewId(value = R.id.tv_city_list)
    private TextView tv_city_list;
    @ViewId(value = R.id.list)
    private ListView list;
    @ViewId(value = R.id.tv_data_empty)
    private TextView empty;

    @ViewId(value = R.id.location_progressBar)
    private View location_progressBar;

    @ViewId(value = R.id.ly_location)
    private View ly_location;

    @ViewId(value = R.id.tv_location)
    private TextView tv_location;


    private CityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }

    private void setup() {
        initHeader();
        initList();
        // Locating and the list request run at the same time, so the GPS result only preselects a
        // city if nothing is selected yet.
        startLocating();
        loadCities();
    }

    private void startLocating() {
        LocationManager.getInstance().addListener(this);
        LocationManager.getInstance().startLocate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener here also covers the case where neither a fix nor an error arrived
        // before the screen closed.
        LocationManager.getInstance().removeListener(this);
    }

    private void initList() {
        adapter = new CityAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedCity(adapter.getItem(position));
                adapter.notifyDataSetChanged();
                // With creatingOrder set, the city goes into a new SelectBrandActivity intent;
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing brand screen in
                // the task. Otherwise result code 1 is set, which is the code SelectBrandActivity
                // treats as a new city.
                if (AppConfig.creatingOrder) {
                    startActivity(new Intent(SelectCityActivity.this, SelectBrandActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("city", adapter.getItem(position)));
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("city", adapter.getItem(position));
                    setResult(1, intent);
                }
                Hawk.put("city", adapter.getItem(position));
                finish();
                MobclickAgent.onEvent(SelectCityActivity.this, "order_city_cityname");

            }

        });
        presenter = new LoadingHelper(this, list);
    }

    private void initHeader() {
        tv_title.setText(R.string.title_activity_select_city);
        tv_yes.setVisibility(View.INVISIBLE);
        lyt_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED is what makes SelectBrandActivity show its SideBar again.
                setResult(RESULT_CANCELED);
                finish();
                if (AppConfig.orderSource == 2) {
                    MobclickAgent.onEvent(SelectCityActivity.this, "order_city_back");
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            lyt_header.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_city;
    }

    public void loadCities() {
        // The map is raw, so orderSource goes in as an Integer here, while SelectBrandActivity
        // sends it as a string.
        Map parameters = new HashMap<>();
        parameters.put("service", "bitauto.citylist");
        parameters.put("source", AppConfig.orderSource);
        new NetworkRequester(this).requestJsonWithProgress(new TypeToken<List<City>>() {
        }, parameters, presenter, "3", new HttpErrorCallback<List<City>>() {
            @Override
            public void onResponse(List<City> data, String total) {
                adapter.setData(data);
                // The city passed in by the caller is preselected only when it has an id, so a
                // city object without an id marks no row.
                City city = (City) getIntent().getSerializableExtra("city");
                if (city != null && !TextUtils.isEmpty(city.getCity_id())) {
                    adapter.setSelectedCity(city);
                }
                adapter.notifyDataSetChanged();
                presenter.showContent();
                // The empty case is handled with this screen's own empty view after showContent,
                // so data must be non-null here.
                if (data.isEmpty()) {
                    empty.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                    tv_city_list.setVisibility(View.GONE);
                } else {
                    empty.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                    tv_city_list.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onLocationReceived(Location location) {
        if (location != null) {
            String cityName = location.getCity();
            if (!TextUtils.isEmpty(cityName) && cityName.contains("市")) {
                cityName = cityName.replace("市", "");
            }
            // The stripped name is saved before the lookup, so "user_position" changes even when
            // no region matches; "user_position_id" changes only on a match.
            UserManager.getInstance().saveString("user_position", cityName);
            // The listener is removed after the first fix so that later updates don't start more
            // lookups.
            LocationManager.getInstance().removeListener(this);
            final String locatedCity = cityName;

            new AsyncTask<Void, Void, City>() {

                @Override
                protected City doInBackground(Void... params) {
                    // The whole region table is loaded inside doInBackground, so the read happens
                    // off the main thread.
                    List<com.drarono.cheguwen.bean.DBLocation> list = RegionDao.loadAllRegions();
                    if (list == null || list.isEmpty()) return null;

                    // match the located city name against the region table, skipping top-level regions
                    for (com.drarono.cheguwen.bean.DBLocation dbLocation : list) {
                        if (TextUtils.isEmpty(dbLocation.getName()) || TextUtils.isEmpty(locatedCity) || dbLocation.getParentId().equals("1000000") )
                            continue;
                        // The first region whose name equals the stripped name exactly is used;
                        // its area id becomes the city id and is saved for SelectBrandActivity's
                        // fallback city.
                        if (locatedCity.equals(dbLocation.getName())) {
                            UserManager.getInstance().saveString("user_position", locatedCity);
                            UserManager.getInstance().saveString("user_position_id", dbLocation.getAreaId());
                            City city = new City();
                            city.setCity_id(dbLocation.getAreaId());
                            city.setCity_name(locatedCity);
                            return city;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final City city) {
                    super.onPostExecute(city);

                    location_progressBar.setVisibility(View.GONE);

                    // With no match, the location row has no click listener and only shows the
                    // failure text.
                    if (city == null) {
                        tv_location.setText("定位失败");
                    } else {
                        tv_location.setText(city.getCity_name());
                        ly_location.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If the server list holds the same id, the located city takes the
                                // list's spelling of the name and is cached in Hawk; otherwise it
                                // is passed on with its stripped GPS name and not cached. Each
                                // list city must have a non-null id for this comparison.
                                List<City> cities = adapter.getData();
                                if (cities != null && !cities.isEmpty()) {
                                    for (City ct : cities) {
                                        if (ct.getCity_id().equals(city.getCity_id())) {
                                            city.setCity_name(ct.getCity_name());
                                            adapter.setSelectedCity(city);
                                            adapter.notifyDataSetChanged();
                                            Hawk.put("city", city);
                                            break;
                                        }
                                    }
                                }
                                if (AppConfig.creatingOrder) {
                                    startActivity(new Intent(SelectCityActivity.this, SelectBrandActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("city", city));
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("city", city);
                                    setResult(1, intent);
                                }
                                finish();
                                MobclickAgent.onEvent(SelectCityActivity.this, "order_city_gps");
                            }
                        });
                        // selectedCity starts as an empty City, so an empty id here means neither
                        // the user nor the caller has chosen a city yet.
                        if (TextUtils.isEmpty(adapter.getSelectedCity().getCity_id())) {
                            adapter.setSelectedCity(city);
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onLocationError(int error, String msg) {
        // The failure text is saved as "user_position", so SelectBrandActivity's fallback can show
        // it as the city name; "user_position_id" is left unchanged.
        UserManager.getInstance().saveString("user_position", "定位失败");
        location_progressBar.setVisibility(View.INVISIBLE);
        tv_location.setText("定位失败");
        LocationManager.getInstance().removeListener(this);

    }

    class CityAdapter extends com.feedss.lib.BaseListAdapter<City> {

        /**
         * Starts as an empty City rather than null, so bindView and onPostExecute can read its id
         * without a null check.
         */
        City selectedCity = new City();

        public CityAdapter(Context context) {
            super(context);
        }

        public void setSelectedCity(City selectedCity) {
            if (selectedCity != null) {
                this.selectedCity = selectedCity;
            }
        }

        public City getSelectedCity() {
            return selectedCity;
        }

        @Override
        public int getLayoutId(int position) {
            return R.layout.layout_city_item;
        }

        @Override
        public View bindView(int position, View convertView, com.feedss.lib.BaseListAdapter.ViewHolder holder) {
            TextView tv_city_name = (TextView) holder.findView(R.id.tv_city_name);
            ImageView iv_city_selected = (ImageView) holder.findView(R.id.iv_city_selected);
            tv_city_name.setText(getItem(position).getCity_name());
            // Rows are marked by comparing ids, so a city from the intent, the Hawk cache or GPS
            // marks its row whenever its id matches. Each list item's id must be non-null.
            iv_city_selected.setVisibility(getItem(position).getCity_id().equals(selectedCity.getCity_id()) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }


}
