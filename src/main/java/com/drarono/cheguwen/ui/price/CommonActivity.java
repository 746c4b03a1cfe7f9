/*
 * Hosts any fragment class: start() passes the class and a title, and onCreate instantiates that
 * class by reflection into fragment_container on first creation. A city picker in the header
 * stores the chosen location with Hawk under "user_bbs_city". onStart reads it back on every start
 * and exposes its area id through getCurrentAreaId, falling back to area "0" when nothing is
 * stored.
 */
package com.drarono.cheguwen.ui.price;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.orhanobut.hawk.Hawk;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.DBLocation;
import com.drarono.cheguwen.ui.orders.CitySelectActivity;

public class CommonActivity extends SimpleBaseActivity implements View.OnClickListener {

    private RelativeLayout headerLayout;
    private TextView titleText;
    @ViewId(id = R.id.tv_activity_city_name)
    private TextView cityNameText;
    protected RelativeLayout cityLayout;
    private String areaId;
    private DBLocation selectedLocation;
    /**
     * Area id of the selected city, "0" for the nationwide default; it is set in onStart and after
     * a pick.
     */
    private String currentAreaId;

    public String getCurrentAreaId() {
        return currentAreaId;
    }

    public void setCurrentAreaId(String currentAreaId) {
        this.currentAreaId = currentAreaId;
    }

    private Fragment contentFragment = null;

    @Override
    public int getLayoutId() {
        return R.layout.activity_common;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headerLayout = (RelativeLayout) findViewById(R.id.lyt_header);
        titleText = (TextView) findViewById(R.id.tv_title);
        cityLayout = (RelativeLayout) findViewById(R.id.lyt_activity_city);
        // Read as a Serializable extra, which works because Class implements Serializable.
        Class clas = (Class) getIntent().getSerializableExtra("clas");
        String title = getIntent().getStringExtra("title");
        // Only a layout that contains fragment_container gets a fragment.
        if (findViewById(R.id.fragment_container) != null) {

            // 重建时已添加的 Fragment 由系统恢复
            if (savedInstanceState == null) {
                try {
                    // Reflection needs a public no-argument constructor; each exception is only
                    // printed, and contentFragment then stays null.
                    contentFragment = (Fragment) Class.forName(clas.getName()).newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, contentFragment)
                        .commitAllowingStateLoss();
            }
        }
        headerLayout.setOnClickListener(this);
        cityLayout.setOnClickListener(this);
        titleText.setText(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a city stored while the screen was away shows when it returns.
        selectedLocation = (DBLocation) Hawk.get("user_bbs_city");
        if (selectedLocation == null) {
            useDefaultCity();
        } else {
            cityNameText.setText(selectedLocation.getName());
            areaId = selectedLocation.getAreaId();
            setCurrentAreaId(areaId);
        }
    }

    /**
     * clas should be a Fragment subclass, since onCreate casts the new instance to Fragment.
     */
    public static void start(Context context, String title, Class clas) {
        Intent intent = new Intent(context, CommonActivity.class);
        intent.putExtra("clas", clas);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contentFragment = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the activity, and the event is still passed on to super.
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;

            case R.id.lyt_activity_city:
                // The pick returns under request code 100. reloadClues is set as soon as the
                // picker opens, even if the user then cancels.
                startActivityForResult(CitySelectActivity.createIntent(this), 100);
                AppConfig.reloadClues = true;
                break;
        }
    }

    // 默认显示全国
    private void useDefaultCity() {
        // "0" is the area id for the whole country.
        areaId = "0";
        cityNameText.setText("全国");
        setCurrentAreaId(areaId);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:  //选择城市回调
                // A null data (the picker left without a result) changes nothing; a result without
                // a location switches to nationwide but leaves the stored city untouched.
                if (data != null) {
                    DBLocation location = (DBLocation) data.getSerializableExtra("location");
                    if (location != null) {
                        areaId = location.getAreaId();
                        cityNameText.setText(location.getName());
                        setCurrentAreaId(areaId);
                        // 将选择城市存入配置
                        Hawk.put("user_bbs_city", location);
                    } else {
                        useDefaultCity();
                    }
                }
                break;
        }
    }
}
