/*
 * Lets the user start a car order from one of two tiles: a tap sets the shared AppConfig order
 * state (creatingOrder on, orderSource 1 or 2) and opens SelectBrandActivity. On creation the
 * add-button area and both tile images are resized by a factor derived from the screen width in
 * dp.
 */
package com.drarono.cheguwen.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.util.DensityUtils;
import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.ui.orders.SelectBrandActivity;

public class SelectCarActivity extends SimpleBaseActivity implements View.OnClickListener {
    @ViewId(id = R.id.tv_title)
    private TextView titleText;

    @ViewId(id = R.id.tv_yes)
    private TextView yesText;

    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;

    @ViewId(id = R.id.lyt_add_btn)
    LinearLayout addButtonLayout;

    @ViewId(id = R.id.lyt_hui)
    RelativeLayout huiLayout;

    @ViewId(id = R.id.lyt_shop)
    RelativeLayout shopLayout;

    @ViewId(id = R.id.iv_hui_content)
    ImageView huiImage;

    @ViewId(id = R.id.iv_shop_content)
    ImageView shopImage;
    /**
     * Stays 1.0 until initScale computes it from the screen size.
     */
    float scaleFactor = 1.0f;

    public static Intent createIntent(Context context) {
        return new Intent(context, SelectCarActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initScale();
    }

    private void initViews() {
        titleText.setText("为TA选车");
        yesText.setVisibility(View.GONE);
        huiLayout.setOnClickListener(this);
        shopLayout.setOnClickListener(this);
        headerLayout.setOnClickListener(this);
    }

    private void initScale() {
        // Screen width divided by density, then by 384; for example width 1080 and density 3.0
        // give 360 / 384 = 0.9375.
        scaleFactor = AppConfig.screenWidth / AppConfig.screenDensity / 384f;
        scaleImages();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyt_header:
                finish();
                break;
            case R.id.lyt_hui:
                MobclickAgent.onEvent(this, "selectcar_hui");// For UMeng
                // Shared order state is set before opening brand selection: creating flag on,
                // source 1 for this tile and 2 for the shop tile.
                AppConfig.creatingOrder = true;
                AppConfig.orderSource = 1;
                startActivity(new Intent(this,SelectBrandActivity.class));
                break;
            case R.id.lyt_shop:
                MobclickAgent.onEvent(this, "selectcar_shop");// For UMeng
                AppConfig.creatingOrder = true;
                // Same as the other tile except for the source value.
                AppConfig.orderSource = 2;

                startActivity(new Intent(this,SelectBrandActivity.class));
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_selectcar;
    }

    private void scaleImages(){
        // Each view gets its base size and scaleFactor; the add-button layout passes 0 and 140,
        // both images 150 and 100.
        DensityUtils.setViewSize(this, addButtonLayout, 0, 140, scaleFactor);
        DensityUtils.setViewSize(this, huiImage, 150, 100, scaleFactor);
        DensityUtils.setViewSize(this, shopImage, 150, 100, scaleFactor);
    }
}
