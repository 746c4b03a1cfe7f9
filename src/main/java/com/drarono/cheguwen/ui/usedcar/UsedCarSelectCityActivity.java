/*
 * Shows a city picker for used-car search. An optional default city from the launching intent sits
 * at the top, and the full city list is fetched from the network, grouped by the first pinyin
 * letter and indexed by a letter side bar. onCreate builds the two comparators and reads the
 * default city, then init sets up the header and the list before starting the request, because the
 * request callback needs the adapter and the loading helper. On a non-empty response the cities
 * are copied with their sort letters and sorted, and the distinct letters feed the side bar.
 * Tapping the default city or a row returns it under "city" with result code 1.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.HttpErrorBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.utils.sort.SortLettersComparator;
import com.drarono.cheguwen.utils.sort.StringComparator;
import com.drarono.cheguwen.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 二手车选择城市界面
 */

public class UsedCarSelectCityActivity extends SimpleBaseActivity implements View.OnClickListener {
    @ViewId(id = R.id.tv_used_car_title)
    private TextView title;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout header;

    @ViewId(id = R.id.list)
    private ListView listView;
    @ViewId(id = R.id.nav_dialog)
    private TextView navDialog;
    @ViewId(id = R.id.nav_sidebar)
    private SideBar sideBar;
    @ViewId(id = R.id.tv_default_city)
    private TextView defaultCityView;
    @ViewId(id = R.id.tv_data_empty)
    private TextView emptyView;
    @ViewId(id = R.id.tv_city_list)
    private TextView cityListHint;
    @ViewId(id = R.id.ly_used_car_city)
    private RelativeLayout contentLayout;

    /**
     * 所有城市的列表数据
     */
    private List<City> cities = new ArrayList<>();
    /**
     * 字母序列
     */
    private List<String> sortLetters = new ArrayList<>();
    /**
     * 城市排序比较
     */
    private SortLettersComparator cityComparator;
    /**
     * 字母比较
     */
    private StringComparator letterComparator;

    private CityAdapter adapter;

    /**
     * 默认的城市
     */
    private City defaultCity;

    /**
     * Packs the default city under "default_city", the key onCreate reads back; a null city leaves
     * the default-city view without text or a click listener.
     */
    public static Intent newIntent(Context context, City defaultCity) {
        Intent intent = new Intent(context, UsedCarSelectCityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("default_city", defaultCity);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cityComparator = new SortLettersComparator();
        letterComparator = new StringComparator();
        // An absent extra gives null, which init checks before using the default city.
        defaultCity = (City) getIntent().getSerializableExtra("default_city");
        init();
    }

    /**
     * 初始化，先设置好UI，然后网络加载数据
     */
    private void init() {
        initHeader();
        // Only with a default city does the top view get its name and a click that returns it the
        // same way a list row does.
        if (defaultCity != null) {
            defaultCityView.setText(defaultCity.getCity_name());
            defaultCityView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("city", defaultCity);
                    // Result code 1 and the "city" key match the list's item click, so the caller
                    // handles both choices alike.
                    setResult(1, intent);
                    finish();
                }
            });
        }
        // initList must run before loadCities, since it creates the adapter and the presenter that
        // the request and its callback use.
        initList();
        loadCities();
    }

    /**
     * 初始化头部
     */
    private void initHeader() {
        title.setText(getString(R.string.condition_area));
        header.setVisibility(View.VISIBLE);
        header.setOnClickListener(this);
    }

    /**
     * 初始化列表
     */
    private void initList() {
        adapter = new CityAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the tapped city, then returns the same item under "city" and closes.
                adapter.setSelectedCity(adapter.getItem(position));
                adapter.notifyDataSetChanged();
                Intent intent = new Intent();
                intent.putExtra("city", adapter.getItem(position));
                setResult(1, intent);
                finish();
            }
        });
        // presenter is inherited and is handed to requestJsonWithProgress in loadCities, so it has
        // to exist before that call.
        presenter = new LoadingHelper(this, listView);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_used_car_select_city;
    }

    /**
     * 加载城市列表的数据
     */
    private void loadCities() {
        // The parameters select the city list service; the type token carries the List<City>
        // generic type so the response can be parsed into cities.
        Map<String, String> params = new HashMap<String, String>();
        params.put("service", "bitauto.citylist");
        params.put("source", "4");
        NetworkRequester requester = new NetworkRequester(this);
        TypeToken<List<City>> reference = new TypeToken<List<City>>() {
        };
        requester.requestJsonWithProgress(reference, params, presenter, "3", new HttpErrorCallback<List<City>>() {
            @Override
            public void onResponse(List<City> cityList, String message) {
                // Hands the raw list to the adapter first; because getCount reads the cities
                // field, the rows shown still depend on cities, which changes only in the
                // non-empty branch.
                adapter.setData(cityList);
                // A null or empty list hides the list, its heading and the side bar and shows the
                // empty text; cities keeps its earlier contents.
                if (cityList == null || cityList.isEmpty()) {
                    cityListHint.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    sideBar.setVisibility(View.GONE);
                } else {
                    cityListHint.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    sideBar.setVisibility(View.VISIBLE);
                    // Also refills sortLetters, so this has to run before sortLetters is sorted.
                    // A city with an empty cname is listed under "#".
                    cities = assignSortLetters(cityList);
                    // Both sorts come after assignSortLetters, so the list order and the side bar
                    // order are built from the same set of letters.
                    Collections.sort(cities, cityComparator);
                    Collections.sort(sortLetters, letterComparator);
                    // Copies the sorted letters into the array the side bar takes; cities under B,
                    // S and # give a three-entry array.
                    int count = sortLetters.size();
                    String[] letters = new String[count];
                    for (int i = 0; i < count; i++) {
                        letters[i] = sortLetters.get(i);
                    }
                    // count is at least one here, because every city contributes a letter.
                    if (letters.length > 0) {
                        setupSideBar(count, letters);
                    }
                    // Gives the adapter the sorted copies, matching the cities field that getCount
                    // and getPositionForSection read.
                    adapter.setData(cities);
                    presenter.showContent();
                }
            }

            @Override
            public void showHttpError(HttpErrorBean errorBean) {
                super.showHttpError(errorBean);
            }
        });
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
            // The back key goes through the header's click, so both paths end in onClick's finish
            // without setting a result.
            header.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 根据拼音给城市赋予首字母，并收集字母序列
     */
    private List<City> assignSortLetters(List<City> cities) {
        // Returns null for null or empty input; the only caller passes a non-empty list. It clears
        // sortLetters and builds new City objects carrying only id, name and sort letter, leaving
        // the input list unchanged.
        if (cities == null || cities.isEmpty()) {
            LogUtil.debug("the cityList is null or cityList size is 0");
            return null;
        }
        List<City> temp = new ArrayList<City>();
        City city;
        int count = cities.size();
        int index = 0;
        sortLetters.clear();
        while (index < count) {
            city = new City();
            city.setCity_id(cities.get(index).getCity_id());
            city.setCity_name(cities.get(index).getCity_name());
            String pinyin = cities.get(index).getCity_cname();
            if (TextUtils.isEmpty(pinyin)) {
                // no pinyin: the city is listed under "#"
                pinyin = "#";
            }
            // Takes the first pinyin character uppercased: "beijing" gives "B", which matches
            // [A-Z] and becomes the sort letter, while a first character outside A to Z, such as a
            // digit, puts the city under "#".
            String letter = pinyin.substring(0, 1).toUpperCase();
            if (letter.matches("[A-Z]")) {
                city.setSortLetters(letter.toUpperCase());
                // contains keeps sortLetters free of duplicates, so ten cities under "S" add "S"
                // only once.
                if (!sortLetters.contains(letter.toUpperCase())) {
                    sortLetters.add(letter.toUpperCase());
                }
            } else {
                city.setSortLetters("#");
                if (!sortLetters.contains("#")) {
                    sortLetters.add("#");
                }
            }
            temp.add(city);
            index++;
        }
        return temp;
    }

    /**
     * 设置好侧边栏的内容和监听
     */
    private void setupSideBar(int letterCount, String[] letters) {
        sideBar.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = sideBar.getLayoutParams();
        // getMeasuredHeight is 0 until the layout has been measured; in that case the side bar
        // keeps its layout height.
        int parentHeight = contentLayout.getMeasuredHeight();
        if (parentHeight > 0) {
            // Divides before multiplying, in integers: a 1000 px parent with 10 letters gives 1000
            // / 27 = 37, times 10 = 370 px.
            params.height = parentHeight / 27 * letterCount;
            sideBar.setLayoutParams(params);
        }
        sideBar.setLetters(letters);
        sideBar.invalidate();
        sideBar.setTextView(navDialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // The touched letter's char code serves as the section number;
                // getPositionForSection returns the first row with that letter, or -1, which
                // leaves the list where it is.
                int pos = adapter.getPositionForSection(s.charAt(0));
                if (pos != -1) {
                    listView.setSelection(pos);
                }
            }
        });
    }

    /**
     * 城市列表的ListView的适配器
     */
    class CityAdapter extends BaseListAdapter<City> implements SectionIndexer {
        private City selectedCity;

        public CityAdapter(Context context) {
            super(context);
        }

        /**
         * 记录选中的城市，为空时忽略
         */
        public void setSelectedCity(City selectedCity) {
            if (selectedCity != null) {
                this.selectedCity = selectedCity;
            }
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.layout_city_item;
        }

        @Override
        public View bindView(int position, View convertView, BaseListAdapter.ViewHolder holder) {
            TextView cityName = (TextView) holder.findView(R.id.tv_city_name);
            ImageView hasSelected = (ImageView) holder.findView(R.id.iv_city_selected);
            City city = getItem(position);
            cityName.setText(city.getCity_name());
            // Each bind hides the check image, so a recycled row never carries it over.
            hasSelected.setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public Object[] getSections() {
            // No section objects are exposed; the side bar jumps through getPositionForSection
            // instead.
            return new Object[0];
        }

        @Override
        public int getPositionForSection(int section) {
            // Scans the sorted cities field linearly, comparing the first char of each sort letter
            // with the section value; the first match is the top of that letter's block, so
            // section 'S' returns the index of the first "S" city.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = cities.get(i).getSortLetters();
                if (sortStr != null && sortStr.length() > 0) {
                    char firstChar = sortStr.toUpperCase().charAt(0);
                    if (firstChar == section) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the sort letter's char code, the same numbering getPositionForSection takes.
            return cities.get(position).getSortLetters().charAt(0);
        }

        @Override
        public int getCount() {
            // Counts the activity's cities field, not the list passed to setData, so no rows
            // appear until a non-empty response assigns cities.
            return cities.size();
        }
    }
}
