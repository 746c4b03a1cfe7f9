/*
 * Lets the user edit a used-car search filter and hands the result back to the caller. The caller
 * passes the current filter as client_message and a default filter as reset_data, and
 * bindClientData writes their values onto the rows. Each row opens a picker for a result under its
 * own request code; onActivityResult keeps the pick in a field and updates the label. The search
 * button folds the picks into the current filter through collectSearchBean and returns it with
 * RESULT_OK. Reset rebinds from the default filter and clears the picks, while cancel and the back
 * key finish without setting a result.
 */
package com.drarono.cheguwen.ui.usedcar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.view.annotation.ViewId;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.UsedCarBasicBean;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.bean.UsedCarSeries;
import com.drarono.cheguwen.utils.StringUtils;

/**
 * 二手车搜索条件设置
 */
public class UsedCarSearchActivity extends SimpleBaseActivity implements View.OnClickListener {

    @ViewId(id = R.id.tv_used_car_cancel)
    private TextView cancelButton; // 取消按钮

    @ViewId(id = R.id.tv_used_car_reset)
    private TextView resetButton; // 重置按钮

    @ViewId(id = R.id.rl_used_car_area)
    private RelativeLayout areaLayout; // 地区切换布局

    @ViewId(id = R.id.rl_used_car_price)
    private RelativeLayout priceLayout; // 预算切换布局

    @ViewId(id = R.id.rl_used_car_mileage)
    private RelativeLayout mileageLayout; // 里程切换布局

    @ViewId(id = R.id.rl_used_car_age)
    private RelativeLayout ageLayout; // 车龄切换布局

    @ViewId(id = R.id.rl_used_car_brand)
    private RelativeLayout brandLayout; // 车型切换布局

    @ViewId(id = R.id.rl_used_car_search)
    private RelativeLayout searchLayout; // 搜索切换布局

    @ViewId(id = R.id.tv_used_car_area)
    private TextView areaValue; // 地区对应的值

    @ViewId(id = R.id.tv_used_car_price)
    private TextView priceValue; // 预算对应的值

    @ViewId(id = R.id.tv_used_car_mileage)
    private TextView mileageValue; // 里程对应的值

    @ViewId(id = R.id.tv_used_car_age)
    private TextView ageValue; // 车龄对应的值

    @ViewId(id = R.id.tv_used_car_brand)
    private TextView brandValue; // 车型对应的值

    // 用于存放待搜索的车辆信息
    private UsedCarClientBean clientMessage;
    /**
     * Default filter used by reset; it is also returned unchanged with each search result.
     */
    private UsedCarClientBean resetClientBean;

    /**
     * Picks made on this screen, each null until its picker returns; null means collectSearchBean
     * keeps the matching field of clientMessage.
     */
    private City city;
    private UsedCarBasicBean mileageCondition;
    private UsedCarBasicBean priceCondition;
    private UsedCarBasicBean ageCondition;
    private CarBrand brand;
    private UsedCarSeries series;
    /**
     * Display label for the chosen brand and series, also written into the filter as make and
     * model names.
     */
    private String brandName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取到用户搜索的过滤条件
        Intent intent = getIntent();
        clientMessage = (UsedCarClientBean) intent.getSerializableExtra("client_message");
        // When this is null, reset only writes a debug line and changes nothing.
        resetClientBean = (UsedCarClientBean) intent.getSerializableExtra("reset_data");
        initListeners();
        // A null clientMessage only writes a debug line, and the rows keep their layout text.
        bindClientData(clientMessage);
    }

    public static Intent createIntent(Context context, UsedCarClientBean clientMessage, UsedCarClientBean resetData) {
        Intent intent = new Intent(context, UsedCarSearchActivity.class);
        intent.putExtra("client_message", clientMessage);
        intent.putExtra("reset_data", resetData);
        return intent;
    }


    /*用于绑定上次搜索条件布局*/
    private void bindClientData(UsedCarClientBean bean) {
        if (bean == null) {
            LogUtil.debug(",setClientData: bean = " + clientMessage);
        } else {
            String price = bean.getCar_price_name();
            String mileage = bean.getClues_mileage_name();
            String age = bean.getClues_age();
            String area = bean.getClues_city_name();
            String no_limit = getString(R.string.no_limit);
            String wan_mileage = getString(R.string.wan_mileage);
            String year = getString(R.string.year);
            /*区域绑定*/
            areaValue.setText(TextUtils.isEmpty(area) ? no_limit : area);

            /*预算绑定*/
            if (!TextUtils.isEmpty(price) && !no_limit.equals(price)) {
                // Price counts as already carrying its unit when it contains the wan text, and
                // otherwise gets the wan_yuan text appended.
                priceValue.setText(price.contains(getString(R.string.wan)) ? price : price + getString(R.string.wan_yuan));
            } else {
                priceValue.setText(no_limit);
            }

            /*里程绑定*/
            if(!TextUtils.isEmpty(mileage) && !no_limit.equals(mileage)){
                // A unit is appended only when the value lacks it, so a picker label that already
                // has the unit is not doubled; a mileage of 5 becomes 5 followed by the
                // wan_mileage text.
                mileageValue.setText(mileage.contains(wan_mileage)?mileage:mileage+wan_mileage);
            }else{
                mileageValue.setText(no_limit);
            }

            /*车龄绑定*/
            if(!TextUtils.isEmpty(age) && !no_limit.equals(age)) {
                ageValue.setText(age.contains(year) ? age : age + year);
            }else{
                ageValue.setText(no_limit);
            }

            /*车型绑定*/
            brandValue.setText(StringUtils.orAll(bean.getClues_model_names()));
        }
    }

    private void initListeners() {
        // 取消按钮
        cancelButton.setOnClickListener(this);

        // 重置按钮
        resetButton.setOnClickListener(this);

        // 预算
        priceLayout.setOnClickListener(this);

        // 地区
        areaLayout.setOnClickListener(this);

        // 里程
        mileageLayout.setOnClickListener(this);

        // 车龄
        ageLayout.setOnClickListener(this);

        // 车型
        brandLayout.setOnClickListener(this);

        // 搜索按钮
        searchLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.tv_used_car_cancel: // 取消按钮
                finish();
                break;
            case R.id.tv_used_car_reset: // 重置按钮
                resetFilters(resetClientBean);
                break;
            case R.id.rl_used_car_area: // 地区切换
                LogUtil.debug(", bean = " + clientMessage);
                // Before any pick, the city picker is seeded with the city in clientMessage, its
                // int id turned into a string; this needs clientMessage to be non-null.
                if (city == null) {
                    City defaultCity = new City();
                    defaultCity.setCity_id(clientMessage.getClues_city_id() + "");
                    defaultCity.setCity_name(clientMessage.getClues_city_name());
                    intent = UsedCarSelectCityActivity.newIntent(this, defaultCity); // 指定默认值
                } else {
                    intent = UsedCarSelectCityActivity.newIntent(this, city); // 用刚才的值作为默认值
                }
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_used_car_price: // 预算切换
                // Request codes 2 to 4 match the condition type passed to the picker, and
                // onActivityResult uses the same codes to tell the answers apart.
                startActivityForResult(UsedCarSearchConditionActivity.createIntent(this, 2), 2);
                break;
            case R.id.rl_used_car_mileage: // 里程切换
                startActivityForResult(UsedCarSearchConditionActivity.createIntent(this, 3), 3);
                break;
            case R.id.rl_used_car_age: // 车龄切换
                startActivityForResult(UsedCarSearchConditionActivity.createIntent(this, 4), 4);
                break;
            case R.id.rl_used_car_brand: // 车型切换
                startActivityForResult(UsedCarSelectBrandActivity.createIntent(this), 5);
                break;
            case R.id.rl_used_car_search: // 搜索按钮
                // collectSearchBean changes clientMessage itself, so the bean returned is the same
                // object this screen was showing.
                UsedCarClientBean searchBean = collectSearchBean();
                intent=new Intent();
                intent.putExtra("client_message",searchBean);
                intent.putExtra("reset_data", resetClientBean);
                setResult(Activity.RESULT_OK,intent);
                finish();
                break;
        }
    }

    private void resetFilters(UsedCarClientBean bean) {
        if (bean == null) {
            LogUtil.debug("the resetClientBean is null");
        } else {
            bindClientData(bean);
            // The picks are cleared so a later search does not lay them over the reset values.
            ageCondition = null;
            priceCondition = null;
            city = null;
            mileageCondition = null;
            series = null;
            brand = null;
            brandName = null;
            // Copies each reset field onto clientMessage, so a search right after reset returns
            // the defaults even with no new picks.
            clientMessage.setClues_city_name(bean.getClues_city_name());
            clientMessage.setClues_city_id(bean.getClues_city_id());
            clientMessage.setClues_age(bean.getClues_age());
            clientMessage.setClues_age_id(bean.getClues_age_id());
            clientMessage.setCar_price_name(bean.getCar_price_name());
            clientMessage.setCar_price(bean.getCar_price());
            clientMessage.setClues_mileage_name(bean.getClues_mileage_name());
            clientMessage.setClues_mileage_id(bean.getClues_mileage_id());
            clientMessage.setClues_make_name(bean.getClues_make_name());
            clientMessage.setClues_make_id(bean.getClues_make_id());
            clientMessage.setClues_model_id(bean.getClues_model_id());
            clientMessage.setClues_model_names(bean.getClues_model_names());
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.layout_used_car_search;
    }

    /**
     * 重写按键，用于点击手机返回按钮时，模拟触发“取消”按钮的点击事件。
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelButton.performClick();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers without data are ignored, and the result code is not checked.
        if (data != null) {
            switch (requestCode) {
                case 1: // 地区
                    city = (City) data.getSerializableExtra("city");
                    areaValue.setText(city.getCity_name());
                    break;
                case 2: // 预算
                    priceCondition = (UsedCarBasicBean) data.getSerializableExtra("used_car_basic");
                    priceValue.setText(priceCondition.getDic_name());
                    break;
                case 3: // 里程
                    mileageCondition = (UsedCarBasicBean) data.getSerializableExtra("used_car_basic");
                    mileageValue.setText(mileageCondition.getDic_name());
                    break;
                case 4: //车龄
                    ageCondition = (UsedCarBasicBean) data.getSerializableExtra("used_car_basic");
                    ageValue.setText(ageCondition.getDic_name());
                    break;
                case 5: // 车型
                    brand = (CarBrand) data.getSerializableExtra("brand");
                    series = (UsedCarSeries) data.getSerializableExtra("serial");
                    // brandName becomes the brand name, then a space and the series name when a
                    // series came back; brand A with series B gives A B.
                    if (brand != null) {
                        brandName = brand.getMbrand_name();
                    }
                    if (series != null) {
                        brandName = brandName + " " + series.getSerial_name();
                    }
                    brandValue.setText(brandName);
                    break;
            }
        }
    }

    private UsedCarClientBean collectSearchBean() {
        // No copy is made: the picks are written straight into clientMessage.
        UsedCarClientBean bean = clientMessage;
        if (city != null) {
            bean.setClues_city_name(city.getCity_name());
            // City ids are strings on City but an int on the filter, so a non-numeric id throws
            // NumberFormatException here.
            bean.setClues_city_id(Integer.valueOf(city.getCity_id()));
        }
        if (mileageCondition != null) {
            bean.setClues_mileage_name(mileageCondition.getDic_name());
            bean.setClues_mileage_id(mileageCondition.getDic_code());
        }
        if (priceCondition != null) {
            bean.setCar_price_name(priceCondition.getDic_name());
            bean.setCar_price(priceCondition.getDic_code());
        }
        if (ageCondition != null) {
            bean.setClues_age(ageCondition.getDic_name());
            bean.setClues_age_id(ageCondition.getDic_code());
        }
        if (brand != null) {
            bean.setClues_make_name(brandName);
            bean.setClues_make_id(brand.getMbrand_id());
            // A brand id of 0 also sets model id 0; a chosen series is applied next and overrides
            // that model id.
            if("0".equals(brand.getMbrand_id())){ // 不限车型
                bean.setClues_model_id("0");
            }
        }
        if (series != null) {
            bean.setClues_model_id(series.getSerial_id());
        }
        // brandName holds brand and series together, so the same label becomes the model names,
        // and also the make name when a brand was picked.
        if (brandName != null) {
            bean.setClues_model_names(brandName);
        }
        return bean;
    }
}
