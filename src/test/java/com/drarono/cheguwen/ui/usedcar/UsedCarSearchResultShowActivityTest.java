/*
 * Tests the list of cars for sale that an order screen opens for its clue. The first test checks
 * the cars matching the clue and a car's web page, edits area, price and brand through the picker
 * screens, then returns a car to the order screen. The second checks paging after a failed load,
 * and a refresh overlapped by a fling. Each picker finishes with a result that UsedCarRun.back
 * hands to its starter, so the screens are closed in reverse order: series, then brand, then
 * search.
 */
package com.drarono.cheguwen.ui.usedcar;

import static com.drarono.cheguwen.ui.usedcar.UsedCarRun.back;
import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.TaocheSellingBean;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.view.LoadMoreListView;
import com.drarono.cheguwen.ui.web.WebViewActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: the cars for sale matching a clue, the criteria edited through the pickers, a car picked. */
@RunWith(RobolectricTestRunner.class)
public class UsedCarSearchResultShowActivityTest {

    @Before
    public void fresh() {
        // Runs before each test, so the cities and cars each test adds to the store begin from the
        // same base.
        AppRun.fresh();
    }

    private static String car(ListView cars, int row) {
        // The adapter items are TaocheSellingBean, and the full name is what the tests compare.
        return ((TaocheSellingBean) cars.getAdapter().getItem(row)).getTaoche_car_full_name();
    }

    private static ListView list(android.app.Activity screen, int id) {
        ListView list = (ListView) screen.findViewById(id);
        // Returns the list only once it holds more than one row, so callers can pick rows at once.
        AppRun.waitFor("the list of " + screen.getClass().getSimpleName(), () -> list.getAdapter().getCount() > 1);
        return list;
    }

    @Test
    public void theCluesWishesFindACarOtherCriteriaFindAnotherAndARowReturnsIt() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000021");
        // Adds a city whose pinyin is empty, which the city picker must still list; it appears
        // last, at index 5 below.
        StandInServer.store().addCity("3001", "济南", ""); // a city the server sends with no pinyin
        UsedCarOrderCreateActivity create = UsedCarRun.acceptFirstClue(main);
        UsedCarSearchResultShowActivity result = UsedCarRun.chooseCar(create);
        ListView cars = (ListView) result.findViewById(R.id.used_car_loadmore_lv);
        // clue 202: 上海, 大众, 10-15万
        assertEquals(2, cars.getAdapter().getCount());
        // Row 0 is the first of the two cars matching clue 202's area, brand and price.
        assertEquals("2021款 帕萨特 330TSI 精英版", car(cars, 0));
        // The detail icon in a row opens WebViewActivity with type 7 instead of returning the car.
        AppRun.click(cars.getChildAt(0).findViewById(R.id.iv_order_detail));
        Intent page = AppRun.started(result);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(7, page.getIntExtra("type", 0));

        // tv_used_car_close opens the criteria screen, already filled with the clue's area and
        // price and the all-brands choice.
        AppRun.click(result, R.id.tv_used_car_close);
        UsedCarSearchActivity search = AppRun.next(result, UsedCarSearchActivity.class);
        assertEquals("上海 10-15万元 全部", text(search, R.id.tv_used_car_area) + " " + text(search, R.id.tv_used_car_price)
                + " " + text(search, R.id.tv_used_car_brand));

        AppRun.click(search, R.id.rl_used_car_area);
        UsedCarSelectCityActivity city = AppRun.next(search, UsedCarSelectCityActivity.class);
        // The city picker is given the current area as default_city, whose id must be 832.
        assertEquals(String.valueOf(832), ((City) city.getIntent().getSerializableExtra("default_city")).getCity_id());
        ListView cities = list(city, R.id.list);
        // Six cities load, with the added one at the end. The side index bar shows, and row 0 is
        // picked.
        assertEquals(6, cities.getAdapter().getCount());
        assertEquals("济南", ((City) cities.getAdapter().getItem(5)).getCity_name());
        assertEquals(View.VISIBLE, city.findViewById(R.id.nav_sidebar).getVisibility());
        assertEquals("北京", ((City) cities.getAdapter().getItem(0)).getCity_name());
        AppRun.pick(cities, 0);
        back(city, search);

        AppRun.click(search, R.id.rl_used_car_price);
        UsedCarSearchConditionActivity price = AppRun.next(search, UsedCarSearchConditionActivity.class);
        // Price row 4 gives the 15-20万 range checked in the summary below.
        AppRun.pick(list(price, R.id.list), 4);
        back(price, search);

        AppRun.click(search, R.id.rl_used_car_brand);
        UsedCarSelectBrandActivity brand = AppRun.next(search, UsedCarSelectBrandActivity.class);
        ListView brands = list(brand, R.id.used_car_list);
        // Row 0 of the brands is the all-brands entry, so row 1 is the first real brand. Picking
        // it opens the series list instead of returning.
        assertEquals(brand.getString(R.string.used_car_all), ((com.drarono.cheguwen.bean.CarBrand) brands.getAdapter().getItem(0)).getMbrand_name());
        AppRun.pick(brands, 1);
        UsedCarSelectSeriesActivity series = AppRun.next(brand, UsedCarSelectSeriesActivity.class);
        AppRun.pick(list(series, R.id.list), 1);
        // The series screen finishes first and its result goes to the brand screen. The brand
        // screen then finishes and hands the brand and series to the search screen.
        back(series, brand);
        back(brand, search);
        assertEquals("北京 15-20万 奥迪 奥迪A4L", text(search, R.id.tv_used_car_area) + " " + text(search, R.id.tv_used_car_price)
                + " " + text(search, R.id.tv_used_car_brand));

        // Search finishes the criteria screen. Handing its result to the list makes the list
        // reload for the new criteria.
        AppRun.click(search, R.id.rl_used_car_search);
        back(search, result);
        // The wait ends only when the reloaded list has two cars and row 0 is of the chosen
        // series.
        AppRun.waitFor("the cars of the new criteria", () -> cars.getAdapter().getCount() == 2 && car(cars, 0).contains("A4L"));

        AppRun.pick(cars, 0);
        // Picking a row finishes the result screen with result code 10005 and the car under
        // used_car_basic.
        assertEquals(10005, shadowOf(result).getResultCode());
        assertEquals("5001", ((TaocheSellingBean) shadowOf(result).getResultIntent().getSerializableExtra("used_car_basic")).getTaoche_ucar_id());
    }

    @Test
    public void aPageThatFailedToLoadComesOnTheNextFlingAndAFlingDuringARefreshListsNoCarTwice() {
        NewMainActivity main = UsedCarRun.certifiedAdviser("13900000022");
        // Copies car 5003 twenty times, so clue 202 matches 21 cars: one more than the 20 on the
        // first page.
        StandInServer.store().copyUsedCar("5003", 20); // 21 cars for clue 202: two pages
        UsedCarSearchResultShowActivity result = UsedCarRun.chooseCar(UsedCarRun.acceptFirstClue(main));
        LoadMoreListView cars = (LoadMoreListView) result.findViewById(R.id.used_car_loadmore_lv);
        assertEquals(20, result.getAdapter().getCount());
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = net.getActiveNetworkInfo();
        // With no active network the fling to the end cannot load page two. After the network is
        // restored, a second fling must load it, so a failed page does not stop paging.
        shadowOf(net).setActiveNetworkInfo(null);
        AppRun.flingToEnd(cars);
        shadowOf(net).setActiveNetworkInfo(connected);
        AppRun.flingToEnd(cars);
        AppRun.settle();
        // 20 cars from page one plus the single car of page two.
        assertEquals(21, result.getAdapter().getCount());

        // onRefresh is called directly, and the fling comes before settling, so a page-two load is
        // asked for while page one is reloading.
        result.onRefresh(); // pulled down, then flung to the end before the first page is back
        AppRun.flingToEnd(cars);
        AppRun.settle();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < result.getAdapter().getCount(); i++) {
            ids.add(((TaocheSellingBean) result.getAdapter().getItem(i)).getTaoche_ucar_id());
        }
        // A set of ids the same size as the list shows that no car is listed twice.
        assertEquals(result.getAdapter().getCount(), ids.size());
    }
}
