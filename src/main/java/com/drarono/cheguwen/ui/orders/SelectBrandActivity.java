/*
 * Lets the user pick a car brand in a chosen city, then opens series selection for that brand. The
 * city comes from the intent, else from the order, else from the Hawk "city" cache or the saved
 * user position; brands are requested only once a real city is known. A successful response is
 * rebuilt into a sorted brand list plus an index of first letters that drives the SideBar, whose
 * touch jumps the list to that letter. onActivityResult branches on the result code only:
 * RESULT_OK from series selection is passed back and this screen finishes, code 1 from the city
 * picker replaces the city and reloads, code 2 rebuilds the SideBar, and a cancel shows the
 * SideBar again if brands are loaded. The back key goes through the header click so it takes the
 * same cancel path.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.hawk.Hawk;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.CarBrandAdapter;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.OrderDetail;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.DataManager;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.utils.sort.SortLettersComparator;
import com.drarono.cheguwen.utils.sort.StringComparator;
import com.drarono.cheguwen.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectBrandActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(value = R.id.tv_title)
    private TextView tv_title;

    @ViewId(value = R.id.tv_select_city)
    private TextView tv_select_city;

    @ViewId(value = R.id.lyt_select_city)
    private LinearLayout lyt_select_city;

    @ViewId(value = R.id.lyt_header)
    private RelativeLayout lyt_header;

    @ViewId(value = R.id.list)
    private ListView list_brand;

    @ViewId(value = R.id.nav_sidebar)
    private SideBar nav_sidebar;

    @ViewId(value = R.id.nav_dialog)
    private TextView nav_dialog;

    @ViewId(value = R.id.ly_brands)
    private RelativeLayout mLyBrands;

    /**
     * brandList is replaced on each successful load. letterList is cleared and refilled inside
     * buildBrandList, then read both by the load callback and by the result-code-2 path.
     */
    private List<CarBrand> brandList = new ArrayList<>();
    private List<String> letterList = new ArrayList<>();

    private CarBrandAdapter adapter;
    /**
     * brandComparator orders the brand rows and comparator orders the index letters; both are
     * applied right after every successful load.
     */
    private SortLettersComparator brandComparator;
    private StringComparator comparator;

    private City city;

    private OrderDetail order;
    private DataManager mDataManager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The comparators are created before initList because initList starts the brand load whose
        // response sorts with them.
        mDataManager = DataManager.getInstance();
        brandComparator = new SortLettersComparator();
        comparator = new StringComparator();

        initViews();
        initList();
    }

    private void initList() {
        // The adapter wraps the initial empty brandList; later loads pass the new list in through
        // setBrands.
        if (adapter == null) {
            adapter = new CarBrandAdapter(this, brandList);
        }

        list_brand.setAdapter(adapter);
        presenter = new LoadingHelper(this, list_brand);
        presenter.setEmptyText(getString(R.string.no_data_brand));

        list_brand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The order extra is forwarded straight from this screen's intent. Request code
                // 10005 is never checked when the result comes back; only the result code decides
                // what happens.
                startActivityForResult(new Intent(SelectBrandActivity.this, SelectSeriesActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("city", city).putExtra("brand", adapter.getBrand(position)).putExtra("order", getIntent().getSerializableExtra("order"))
                        , 10005);
                MobclickAgent.onEvent(SelectBrandActivity.this, "order_choosebrand_list");
            }
        });

        // city and order are read before loadBrands, which builds its fallback city from them.
        city = (City) getIntent().getSerializableExtra("city");
        order = (OrderDetail) getIntent().getSerializableExtra("order");

        loadBrands();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_brand;
    }

    private void initViews() {
        tv_title.setText(R.string.title_activity_select_brand);
        lyt_select_city.setOnClickListener(this);
        lyt_header.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                // Only orderSource 1 or 2 sends a cancel event. Any other value sends none.
                if (AppConfig.orderSource == 1) {
                    MobclickAgent.onEvent(SelectBrandActivity.this, "order_choosebrand_cancel");
                }else  if (AppConfig.orderSource == 2){
                    MobclickAgent.onEvent(SelectBrandActivity.this, "order_choosebrand_cancel_shop");
                }
                break;

            case R.id.lyt_select_city:
                // The SideBar is hidden while the city picker is open; onActivityResult shows it
                // again on a cancel if brands are already loaded.
                nav_sidebar.setVisibility(View.GONE);
                Intent intent = new Intent(SelectBrandActivity.this, SelectCityActivity.class);
                intent.putExtra("city", city);
                startActivityForResult(intent, 10000);
                overridePendingTransition(R.anim.activity_translate_in, 0);
                if (AppConfig.orderSource == 1) {
                    MobclickAgent.onEvent(SelectBrandActivity.this, "order_choosebrand_city");
                }else if (AppConfig.orderSource == 2){
                    MobclickAgent.onEvent(SelectBrandActivity.this, "order_choosebrand_city_shop");
                }
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is routed through the header click so that it finishes and sends the same
            // cancel event.
            lyt_header.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Resolves the city first. With no city extra and an order whose city name and id are both
     * empty, the saved "user_position" name (placeholder 城市 when missing) and "user_position_id"
     * are used. Without an order, the Hawk "city" cache wins over the saved position. A city
     * already set, from the intent or from the city picker, is kept as is.
     */
    public void loadBrands() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("service", "bitauto.masterbrandlist");

        if (city == null) {
            city = new City();
            if (order != null) {
                String cityName = order.getCity_name();
                String cityId = order.getCity_id();
                if (TextUtils.isEmpty(cityName) && TextUtils.isEmpty(cityId)) {
                    city.setCity_name(UserManager.getInstance().getString("user_position", "城市"));
                    city.setCity_id(UserManager.getInstance().getString("user_position_id", ""));
                } else {
                    city.setCity_name(cityName);
                    city.setCity_id(cityId);
                }
            }else {
                City cachedCity = Hawk.get("city");
                if (cachedCity != null) {
                    city = cachedCity;
                }else {
                    city.setCity_name(UserManager.getInstance().getString("user_position", "城市"));
                    city.setCity_id(UserManager.getInstance().getString("user_position_id", ""));
                }
            }
        }

        // The label is set before the check below, so the chosen or placeholder name shows even
        // when no request is made.
        tv_select_city.setText(city.getCity_name());

        // No request is sent while the id or the name is empty or the name is still the 城市
        // placeholder used by the fallbacks above. The list then stays as it was and the user has
        // to pick a city.
        if (TextUtils.isEmpty(city.getCity_id()) || TextUtils.isEmpty(city.getCity_name()) || city.getCity_name().equals("城市")) {
            return;
        }
        parameters.put("city_id", city.getCity_id());
        // orderSource is sent as a string in this request.
        parameters.put("source",AppConfig.orderSource+"");
        new NetworkRequester(this).requestJsonWithProgress(new TypeToken<List<CarBrand>>() {
        }, parameters, presenter, "3", new HttpErrorCallback<List<CarBrand>>() {
            @Override
            public void onResponse(List<CarBrand> data, String total) {
                // A null or empty response shows the empty text set in initList and leaves the old
                // brand list in place.
                if (data == null || data.isEmpty()) {
                    presenter.showEmpty();
                } else {
                    // buildBrandList also refills letterList, so both lists are sorted only after
                    // it returns.
                    brandList = buildBrandList(data);
                    Collections.sort(brandList, brandComparator);
                    Collections.sort(letterList, comparator);
                    int count = letterList.size();
                    String[] letters = new String[count];
                    for (int i = 0; i < count; i++) {
                        letters[i] = letterList.get(i);
                    }
                    if (letters.length > 0) {
                        initSideBar(count, letters);
                    }
                    adapter.setBrands(brandList);
                    presenter.showContent();
                }


            }
        });
    }

    /**
     * Copies each brand into a new CarBrand and replaces its sort letter with the first character
     * of getMbrand_cname, upper-cased. For example, a cname starting with "a" gets "A", and one
     * starting with any character outside A to Z gets "#". Each letter enters letterList once.
     * Every cname must be non-empty, or substring throws. For a null or empty input the method
     * returns null, but the caller only passes a non-empty list.
     */
    private List<CarBrand> buildBrandList(List<CarBrand> resultList) {
        List<CarBrand> brands = null;
        if (resultList != null && resultList.size() > 0) {
            brands = new ArrayList<CarBrand>();
            int size = resultList.size();
            letterList.clear();
            for (int i = 0; i < size; i++) {
                CarBrand brand = new CarBrand();
                brand.setMbrand_id(resultList.get(i).getMbrand_id());
                brand.setMbrand_ename(resultList.get(i).getMbrand_ename());
                brand.setSortLetters(resultList.get(i).getSortLetters());
                brand.setMbrand_name(resultList.get(i).getMbrand_name());
                brand.setLogo(resultList.get(i).getLogo());

                String cname = resultList.get(i).getMbrand_cname().substring(0, 1).toUpperCase();
                if (cname.matches("[A-Z]")) {
                    brand.setSortLetters(cname.toUpperCase());
                    if (!letterList.contains(cname.toUpperCase())) {
                        letterList.add(cname.toUpperCase());
                    }

                } else {
                    brand.setSortLetters("#");
                    if (!letterList.contains("#")) {
                        letterList.add("#");
                    }
                }
                brands.add(brand);
            }
        }
        return brands;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel from either child shows the SideBar again, but only when there are brands for
        // it to index.
        if (resultCode == RESULT_CANCELED && !brandList.isEmpty()) {
            nav_sidebar.setVisibility(View.VISIBLE);
        }
        // RESULT_OK from series selection carries the finished choice, so it is passed unchanged
        // to this screen's caller.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        } else if (resultCode == 1) {
            if (!adapter.isEmpty()) {
                adapter.getBrands().clear();
                adapter.notifyDataSetChanged();
            }

            city = (City) data.getSerializableExtra("city");
            loadBrands();
        } else if (resultCode == 2) {
            if (letterList != null && !letterList.isEmpty()) {
                int count = letterList.size();
                String[] letters = new String[count];
                for (int i = 0; i < count; i++) {
                    letters[i] = letterList.get(i);
                }
                if (letters.length > 0) {
                    initSideBar(count, letters);
                }
            }
        }
    }

    /**
     * Sizes the SideBar to fit only the letters in use, then wires touches on it to scroll the
     * brand list.
     */
    private void initSideBar(int count, String[] letters) {
        nav_sidebar.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = nav_sidebar.getLayoutParams();

        // each letter takes a 27th of the list height
        int height = mLyBrands.getMeasuredHeight();
        if (height > 0) {
            // The integer division runs first: with a measured height of 540 and 5 letters, 540 /
            // 27 = 20, so the bar is 100 px tall. If the container hasn't been measured yet
            // (height 0), the layout height is left unchanged.
            params.height = height / 27 * count;
            nav_sidebar.setLayoutParams(params);
        }

        nav_sidebar.setLetters(letters);
        nav_sidebar.invalidate();

        // nav_dialog is handed to the SideBar, which presumably shows the letter being touched in
        // it.
        nav_sidebar.setTextView(nav_dialog);

        nav_sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is used to find the section; -1
                // means no brand is under it, and the list then stays where it is.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    list_brand.setSelection(position);
                }
            }
        });
    }
}
