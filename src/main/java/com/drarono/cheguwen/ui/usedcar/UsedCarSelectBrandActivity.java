/*
 * Lets the user pick a car brand from a server list, shown in letter order with a side index bar,
 * and passes the choice back to the caller. onCreate builds a synthetic "all brands" entry with id
 * "0", then setupList attaches a CarBrandAdapter over brands and calls loadBrands. groupBrands
 * copies the reply, gives each brand a letter from its cname and fills letters. Both lists are
 * then sorted, and letters drives the side bar. Picking the all entry returns it at once, while
 * any other brand opens UsedCarSelectSeriesActivity, whose RESULT_OK data is passed straight on to
 * this screen's caller.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.adapter.CarBrandAdapter;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarBrand;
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

public class UsedCarSelectBrandActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.tv_used_car_title)
    private TextView title;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout header;
    @ViewId(id = R.id.used_car_list)
    private ListView list;
    @ViewId(id = R.id.nav_used_car_dialog)
    private TextView sideDialog;
    @ViewId(id = R.id.nav_used_car_sidebar)
    private SideBar sideBar;
    @ViewId(id = R.id.ly_used_car_brand)
    private RelativeLayout brandLayout;

    private CarBrandAdapter adapter;
    private SortLettersComparator brandComparator;
    private StringComparator letterComparator;
    /**
     * The adapter is given this same list; replies are appended to it and it is never cleared.
     */
    private List<CarBrand> brands = new ArrayList<>();
    /**
     * Distinct index letters, rebuilt by each groupBrands call and sorted before the side bar
     * reads them.
     */
    private List<String> letters = new ArrayList<>();
    /**
     * Added ahead of the server brands; its id "0" is what the item click checks for.
     */
    private CarBrand allBrand = new CarBrand();

    @Override
    public int getLayoutId() {
        return R.layout.activity_used_car_select_brand;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全部品牌
        this.allBrand.setMbrand_name(getString(R.string.used_car_all));
        this.allBrand.setMbrand_id("0");
        this.allBrand.setSortLetters("@"); // the comparators put "@" first
        this.brandComparator = new SortLettersComparator();
        this.letterComparator = new StringComparator();
        initView();
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, UsedCarSelectBrandActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void initView() {
        setupHeader();
        setupList();
    }

    private void setupHeader() {
        title.setText(getString(R.string.condition_brand));
        header.setVisibility(View.VISIBLE);
        header.setOnClickListener(this);
    }

    private void setupList() {
        if (adapter == null) {
            adapter = new CarBrandAdapter(this, brands, true);
        }
        list.setAdapter(adapter);
        // loadBrands hands presenter to requestJsonWithProgress, so presenter is set before the
        // call below.
        presenter = new LoadingHelper(this, list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row whose id is "0" returns allBrand itself rather than the tapped row, with
                // RESULT_OK; getMbrand_id must be non-null for every row.
                if (adapter.getBrand(position).getMbrand_id().equals("0")) {
                    Intent intent = new Intent();
                    intent.putExtra("brand", allBrand);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return;
                }
                // Request code 5 is not checked in onActivityResult; any RESULT_OK result is
                // forwarded.
                startActivityForResult(new Intent(UsedCarSelectBrandActivity.this, UsedCarSelectSeriesActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("brand", adapter.getBrand(position)), 5);
            }
        });
        loadBrands();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the series screen is handed up unchanged and this screen closes too, so
        // the caller receives the series screen's data; other results keep the brand list open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            header.performClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void loadBrands() {
        Map params = new HashMap();
        params.put("service", "bitauto.masterbrandlist");
        params.put("source", "4");

        NetworkRequester requester = new NetworkRequester(UsedCarSelectBrandActivity.this);
        TypeToken<List<CarBrand>> token = new TypeToken<List<CarBrand>>() {
        };
        requester.requestJsonWithProgress(token, params, UsedCarSelectBrandActivity.this.presenter, "3", new HttpErrorCallback<List<CarBrand>>() {

            @Override
            public void onResponse( List<CarBrand> brands, String message) {
                // An empty reply shows the empty state and adds nothing, not even the all entry.
                if (brands == null || brands.isEmpty()) {
                    presenter.showEmpty();
                    return;
                }

                if (allBrand != null) {
                    UsedCarSelectBrandActivity.this.brands.add(allBrand);
                }

                // groupBrands must run before letters is sorted because it refills letters.
                UsedCarSelectBrandActivity.this.brands.addAll(groupBrands(brands));
                // Sorting runs after the all entry is added, so that entry is ordered along with
                // the server brands.
                Collections.sort(UsedCarSelectBrandActivity.this.brands, brandComparator);
                Collections.sort(letters, letterComparator);

                int letterSize = letters.size();
                String[] strings = new String[letterSize];
                for (int i = 0; i < letterSize; i++) {
                    strings[i] = letters.get(i);
                }

                if (strings.length > 0) {
                    setupSideBar(letterSize, strings);
                }

                // setBrands is given the same list the adapter was built with.
                adapter.setBrands(UsedCarSelectBrandActivity.this.brands);
                presenter.hideLoading();
            }
        });

    }

    private List<CarBrand> groupBrands(List<CarBrand> carBrandList) {
        // Returns null for a null or empty input; loadBrands only calls it after its own empty
        // check.
        List<CarBrand> brandList = null;
        if (carBrandList == null || carBrandList.isEmpty()) {
            LogUtil.log("the carBrandList is null or size is 0");
            return brandList;
        }
        brandList = new ArrayList<>();
        int size = carBrandList.size();
        // Clearing here keeps letters in step with this reply alone.
        letters.clear();
        for (int i = 0; i < size; i++) {
            // Builds a copy of each brand carrying id, ename, name, logo and sort letter; the
            // copied sort letter is always overwritten below.
            CarBrand brand = new CarBrand();
            brand.setMbrand_id(carBrandList.get(i).getMbrand_id());
            brand.setMbrand_ename(carBrandList.get(i).getMbrand_ename());
            brand.setSortLetters(carBrandList.get(i).getSortLetters());
            brand.setMbrand_name(carBrandList.get(i).getMbrand_name());
            brand.setLogo(carBrandList.get(i).getLogo());
            // Takes the first character of the cname in upper case, so cname must be non-null and
            // non-empty; for example "audi" yields "A".
            String key = carBrandList.get(i).getMbrand_cname().substring(0, 1).toUpperCase();
            // Anything outside A to Z after upper-casing, such as a digit or a non-Latin
            // character, files the brand under "#".
            if (key.matches("[A-Z]")) {
                brand.setSortLetters(key.toUpperCase());
                if (!letters.contains(key.toUpperCase())) {
                    letters.add(key.toUpperCase());
                }
            } else {
                brand.setSortLetters("#");
                if (!letters.contains("#")) {
                    letters.add("#");
                }
            }
            brandList.add(brand);
        }
        return brandList;
    }

    /**
     * Shows the letter index bar, sized to the number of letters.
     */
    private void setupSideBar(int letterSize, String[] letters) {
        sideBar.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = sideBar.getLayoutParams();
        // The measured height is 0 before the layout has been measured, and the bar then keeps its
        // layout height.
        int height = brandLayout.getMeasuredHeight();
        if (height > 0) {
            // The division runs first in integers: a 540 px layout gives 20 px per letter, so 12
            // letters make a 240 px bar.
            params.height = height / 27 * letterSize;
            sideBar.setLayoutParams(params);
        }

        sideBar.setLetters(letters);
        sideBar.invalidate();
        sideBar.setTextView(sideDialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String letter) {
                // -1 means no row matches that letter, and the list stays where it is.
                int position = adapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    list.setSelection(position);
                }
            }
        });
    }
}
