/*
 * Shows one car series' styles grouped by model year as swipeable tabs, lets the user pick one
 * style, and passes the chosen city, brand, series and style on. loadStyles reads brand, series
 * and city from the launching Intent and requests the style list. The response fills styleGroups
 * in place; the pager adapter holds that same list, so notifyDataSetChanged makes the year tabs
 * appear. selectedStyle is the shared current choice, updated on load and by selectStyle. The
 * order button stays disabled until a style exists, then either returns the selection to the
 * caller or opens an order-creation screen whose OK result is passed back up.
 */
package com.drarono.cheguwen.ui.orders;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.bean.CarSeries;
import com.drarono.cheguwen.bean.CarStyle;
import com.drarono.cheguwen.bean.CarStyleBean;
import com.drarono.cheguwen.bean.CarStyleListBean;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.PersonalInfoActivity;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.AccountUtils;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.utils.http.NetworkRequester;
import com.drarono.cheguwen.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectStyleActivity extends SimpleBaseActivity {
    @ViewId(value = R.id.lyt_header) private RelativeLayout headerLayout;

    @ViewId(value = R.id.sliding_tab) SlidingTabLayout slidingTabLayout;
    @ViewId(value = R.id.viewpager) ViewPager viewPager;
    @ViewId(value = R.id.btn_order_create) Button orderButton;
    @ViewId(value = R.id.tv_yes) private TextView yesText;
    @ViewId(value = R.id.ly_need_loading) private LinearLayout loadingLayout;

    @ViewId(value = R.id.iv_car_logo) ImageView carLogo;
    @ViewId(value = R.id.tv_car_brand) TextView carBrandText;
    @ViewId(value = R.id.iv_next) ImageView nextIcon;

    StylePagerAdapter pagerAdapter;

    @ViewId(value = R.id.tv_title) private TextView titleText;

    private CarBrand carBrand;
    private CarSeries carSeries;
    private City city;
    private CarStyleBean styleBean;

    /**
     * Starts as an empty CarStyle so it is non-null before loading; later it is replaced by a
     * reference taken from styleGroups, so setCar_style_year writes into the object held in that
     * list.
     */
    public CarStyle selectedStyle = new CarStyle();

    /**
     * One entry per model year; the adapter receives this same list object, so it must be filled
     * in place rather than reassigned or the tabs would not see the data.
     */
    List<CarStyleListBean> styleGroups = new ArrayList<>();
    /**
     * Every fragment the adapter creates is appended in getItem, and selectStyle asks each one to
     * refreshList so all pages redraw the current choice.
     */
    List<SelectStyleFragment> styleFragments = new ArrayList<>();

    /**
     * Set while the user is logged out, and cleared on the first resume where the user is both
     * logged in and certificated.
     */
    private boolean needsReload = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_style;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A logged-in but uncertificated user leaves the flag unchanged, so the avatar load waits
        // until certification.
        if (UserManager.getInstance().isLoggedIn()) {
            if(UserManager.getInstance().getUserInfo().isCertificated() ) {
                // Preload the avatar once after returning from login
                if (needsReload) {
                    ImageLoader.getInstance().displayImage(UserManager.getInstance().getUserInfo().getHead_pic(),
                            new ImageView(this), ImageUtils.defaultImageOptions);
                }
                needsReload = false;
            }
        } else {
            needsReload = true;
        }
    }

    /**
     * setupViewPager must run before loadStyles because it assigns presenter, which the request
     * uses for its progress and empty states.
     */
    private void setupViews() {
        setupHeader();
        setupViewPager();

        loadStyles();

        // The button label changes to "保存订单" when no new order is being created.
        if (!AppConfig.creatingOrder)
            orderButton.setText("保存订单");


        // When editing an existing order, hand the selection back to the caller
        if (getIntent().getSerializableExtra("order") != null) {
            // Editing path: returns all four selections with RESULT_OK instead of opening a create
            // screen.
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("city", city).putExtra("brand", carBrand)
                        .putExtra("serial", carSeries).putExtra("style", selectedStyle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {

            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!UserManager.getInstance().isLoggedIn()) {
                        startActivity(LoginActivity.createIntent(SelectStyleActivity.this));
                    } else {
                        // orderSource 1 opens the regular create screen and 2 the shop one. Any
                        // other value does nothing. The result comes back through
                        // onActivityResult.
                        switch (AppConfig.orderSource) {
                            case 1:
                                // Uses request code 0; onActivityResult ignores the code and only
                                // checks for RESULT_OK.
                                startActivityForResult(new Intent(SelectStyleActivity.this, OrderCreateActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .putExtra("city", city)
                                        .putExtra("brand", carBrand)
                                        .putExtra("serial", carSeries)
                                        .putExtra("style", selectedStyle), 0);

                                MobclickAgent.onEvent(
                                        SelectStyleActivity.this, "order_carkind_createbtn");
                                break;

                            case 2:
                                startActivityForResult(new Intent(SelectStyleActivity.this, ShopOrderCreateActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        .putExtra("city", city)
                                        .putExtra("brand", carBrand)
                                        .putExtra("serial", carSeries)
                                        .putExtra("style", selectedStyle), 0);

                                MobclickAgent.onEvent(
                                        SelectStyleActivity.this, "order_carkind_createbtn_shop");
                                break;
                        }

                    }

                }
            });
        }
        // Disabled on both paths. It is enabled only when the response yields a first style or
        // when selectStyle runs.
        orderButton.setEnabled(false);
    }

    private void setupViewPager() {
        pagerAdapter = new StylePagerAdapter(getSupportFragmentManager(), styleGroups);
        viewPager.setAdapter(pagerAdapter);
        presenter = new LoadingHelper(this, loadingLayout);
        presenter.setEmptyText(getString(R.string.no_data_style));
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching to a year tab selects that year's first style. A year with an empty
                // list keeps the previous selection.
                if (!styleGroups.isEmpty() && !styleGroups.get(position).getStyle_list().isEmpty())
                    selectStyle(styleGroups.get(position).getStyle_list().get(0));

                switch (AppConfig.orderSource) {
                    case 1:

                        MobclickAgent.onEvent(SelectStyleActivity.this, "order_carkind_year");
                        break;
                    case 2:

                        MobclickAgent.onEvent(SelectStyleActivity.this, "order_carkind_year_shop");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Tapping anywhere on the header closes this screen. The tv_yes text, labelled cancel, jumps
     * to the main activity instead.
     */
    private void setupHeader() {
        titleText.setText(R.string.title_activity_select_style);
        yesText.setText(R.string.cancel);
        nextIcon.setVisibility(View.GONE);


        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.lyt_header:
                        finish();
                        MobclickAgent.onEvent(
                                SelectStyleActivity.this, "order_carkind_rekind");
                        break;
                    case R.id.tv_yes:
                        AccountUtils.startMainActivity(SelectStyleActivity.this);
                        switch (AppConfig.orderSource) {
                            case 1:

                                MobclickAgent.onEvent(SelectStyleActivity.this, "order_carkind_cancel");
                                break;
                            case 2:

                                MobclickAgent.onEvent(SelectStyleActivity.this, "order_carkind_cancel_shop");
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        headerLayout.setOnClickListener(clickListener);
        yesText.setOnClickListener(clickListener);
    }

    /**
     * The Intent must carry non-null serial, brand and city extras, because all three are
     * dereferenced right away.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void loadStyles() {
        carSeries = (CarSeries)getIntent().getSerializableExtra("serial");
        carBrand = (CarBrand)getIntent().getSerializableExtra("brand");
        city = (City)getIntent().getSerializableExtra("city");
        ImageUtils.display(carBrand.getLogo(), carLogo, ImageUtils.carStyleOptions);
        // For a brand name "A" and a series name "B", the label reads "A-B".
        carBrandText.setText(carBrand.getMbrand_name() + "-" + carSeries.getSerial_name());

        // nextIcon was made GONE in setupHeader and only becomes VISIBLE in the response when the
        // series URL is non-empty, so a tap here happens only after styleBean is set.
        nextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getInstance().isLoggedIn()) {
                    if (UserManager.getInstance().getUserInfo().isCertificated()) {
                        // "{0}" in the URL is replaced by the user id; for example "...?uid={0}"
                        // with id "42" gives "...?uid=42".
                        startActivity(WebViewActivity.createIntent(SelectStyleActivity.this, 2,
                                styleBean.getCarserial_url().replace("{0}", UserManager.getInstance().getUserId()),
                                carBrand.getMbrand_name() + "-" + carSeries.getSerial_name(), carSeries.getSerial_id()));
                    } else {
                        startActivity(PersonalInfoActivity.newIntent(SelectStyleActivity.this));
                    }
                } else {
                    startActivity(LoginActivity.createIntent(SelectStyleActivity.this));
                }
            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("service", "bitauto.carstylelist");
        params.put("city_id", city.getCity_id());
        params.put("serial_id", carSeries.getSerial_id());
        // orderSource is sent as text, for example "2".
        params.put("source", AppConfig.orderSource + "");
        // user_id is filled from the user name, not from getUserId, and is sent only when the user
        // is logged in.
        if (UserManager.getInstance().isLoggedIn())
            params.put("user_id", UserManager.getInstance().getUserInfo().getUser_name());
        new NetworkRequester(this).requestXmlWithProgress(CarStyleBean.class, params, presenter, "3",
                new HttpErrorCallback<CarStyleBean>() {
                    @Override
                    public void onResponse(CarStyleBean result, String response) {
                        styleBean = result;
                        if (TextUtils.isEmpty(styleBean.getCarserial_url()))
                            nextIcon.setVisibility(View.INVISIBLE);
                        else
                            nextIcon.setVisibility(View.VISIBLE);

                        // Appends to the list the adapter already holds, which is why the adapter
                        // needs only a change notification.
                        styleGroups.addAll(styleBean.getCars_info());

                        // The first load picks the first style of the first year and stamps that
                        // year onto it, matching what onPageSelected does for later tabs.
                        if (!styleGroups.isEmpty() && !styleGroups.get(0).getStyle_list().isEmpty()) {
                            selectedStyle = styleGroups.get(0).getStyle_list().get(0);
                            selectedStyle.setCar_style_year(styleGroups.get(0).getCar_year_name());
                            orderButton.setEnabled(true);
                        } else {
                            presenter.showEmpty();
                            orderButton.setEnabled(false);
                        }

                        // The adapter is notified before setViewPager, so the tab strip is built
                        // from the filled adapter.
                        pagerAdapter.notifyDataSetChanged();
                        slidingTabLayout.setViewPager(viewPager);
                        // A limit equal to the number of years keeps every year page alive, so the
                        // refreshList calls in selectStyle reach each one.
                        viewPager.setOffscreenPageLimit(styleGroups.size());
                    }
                });


    }

    /**
     * The year is taken from the pager's current item, not from where the style came from. Callers
     * must therefore pass a style from the current tab, and styleGroups must be non-empty.
     */
    public void selectStyle(CarStyle selectedStyle) {
        this.selectedStyle = selectedStyle;
        this.selectedStyle.setCar_style_year(styleGroups.get(viewPager.getCurrentItem()).getCar_year_name());

        for (SelectStyleFragment fragment : styleFragments) {
            fragment.refreshList();
        }
        orderButton.setEnabled(true);
    }

    /**
     * An OK result from the create screen is passed up to whoever started this screen, and this
     * screen closes. Any other result leaves it open for another choice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Builds one SelectStyleFragment per model year from the shared styleGroups list.
     */
    public class StylePagerAdapter extends FragmentStatePagerAdapter {
        List<CarStyleListBean> styles;

        public StylePagerAdapter(FragmentManager fm, List<CarStyleListBean> styles) {
            super(fm);
            this.styles = styles;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // Each page receives only its own year's style list as the "style" argument.
            args.putSerializable("style", styles.get(position).getStyle_list());
            Fragment f = Fragment.instantiate(SelectStyleActivity.this, SelectStyleFragment.class.getName(), args);
            styleFragments.add((SelectStyleFragment)f);
            return f;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return styles == null ? 0 : styles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = styles.get(position).getCar_year_name();
            // A year name that is empty or "0" shows as "其他". A real year such as "2015" is shown
            // unchanged.
            return TextUtils.isEmpty(title) || title.equals("0") ? "其他" : title;
        }
    }
}
