/*
 * Lets the user pick a car color for an order, with both the color source and the returned result
 * chosen by AppConfig.orderSource. init builds the header and the list first. Mode 1 then fetches
 * colors from the dealer-and-color service. Mode 2 takes the intent's "color_list" and falls back
 * to the style-detail service when that list is empty. The intent's "color" int sets colorType,
 * which picks the exterior list (0) or the interior list in the mode 1 load and picks the
 * analytics event in both modes. Load callbacks fill the colors, colorType and emptyFlag fields,
 * which the tap and header handlers later put into the activity result.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.feedss.lib.view.annotation.ViewId;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.CarColor;
import com.drarono.cheguwen.bean.CarDealer;
import com.drarono.cheguwen.bean.CarDealerAndColorBean;
import com.drarono.cheguwen.bean.OrderDetail;
import com.drarono.cheguwen.bean.ShopCarStyleDetail;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks an exterior or interior color for an order. With AppConfig.orderSource 1 the tapped color
 * is returned at once. With 2 the dealers for that color are fetched first, then the color and
 * dealers are returned together. Any other value loads nothing.
 */
public class SelectColorActivity extends SimpleBaseActivity {

    /**
     * Read from the "order" extra; its city id and car style id go into every request this screen
     * sends.
     */
    OrderDetail orderDetail;
    @ViewId(id = R.id.tv_title)
    private TextView titleView;
    @ViewId(id = R.id.lyt_header)
    private RelativeLayout headerLayout;

    @ViewId(id = R.id.tv_yes)
    private TextView confirmView;

    @ViewId(id = R.id.list)
    private ListView listView;

    private ColorAdapter adapter;
    /**
     * 0 for exterior and any other value for interior. Either load method sets it from the "color"
     * int extra, which defaults to 0 when the extra is absent.
     */
    private int colorType;
    /**
     * Set true by the mode 1 load only when the list for colorType 0 or 1 comes back empty. The
     * mode 1 header handler returns it under "empty".
     */
    private boolean emptyFlag = false;
    /**
     * Colors shown in mode 2, replaced by the intent list or by the style-detail response.
     * loadDealersByColor returns this list to callers whose "from" is "shoporderdetail".
     */
    private ArrayList<CarColor> colors = new ArrayList<CarColor>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before init, because the load methods called there use its city and style
        // ids.
        orderDetail = (OrderDetail) getIntent().getSerializableExtra("order");
        init();
    }

    private void init() {
        setupHeader();
        setupList();

        switch (AppConfig.orderSource) {
            case 1:
                loadColorsFromServer();
                break;
            case 2:
                loadColorsFromIntent();
                break;
        }

    }

    private void setupList() {
        adapter = new ColorAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped row before the result is sent; in mode 2 the screen stays open
                // until the dealer request answers.
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();

                switch (AppConfig.orderSource) {
                    case 1:
                        // Mode 1 returns the tapped CarColor under "color" and closes at once.
                        setResult(RESULT_OK, new Intent().putExtra("color", adapter.getItem(position)));
                        finish();
                        break;
                    case 2:
                        // Mode 2 defers the result until the dealers for this color arrive;
                        // position is passed so that the callback reads the same row.
                        loadDealersByColor(adapter.getItem(position), position);
                        break;
                }

                // Analytics still run after finish() because finish() only schedules the close.
                // Exterior picks log a per-mode event, while interior picks log one event for both
                // modes.
                if (colorType == 0) {
                    switch (AppConfig.orderSource) {
                        case 1:
                            MobclickAgent.onEvent(SelectColorActivity.this, "order_carcolor_color");
                            break;
                        case 2:
                            MobclickAgent.onEvent(SelectColorActivity.this, "order_carcolor_color_shop");
                            break;
                    }

                } else {
                    MobclickAgent.onEvent(SelectColorActivity.this, "order_insidecolor_color");
                }

            }
        });
        // Created after the list is wired but before init starts a load, because the mode 1 load
        // and the style-detail fallback both pass it to their progress requests.
        presenter = new LoadingHelper(this, listView);
    }

    private void setupHeader() {
        titleView.setText(R.string.title_activity_select_color);
        confirmView.setVisibility(View.INVISIBLE);

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (AppConfig.orderSource) {
                    case 1:
                        // Mode 1 reports RESULT_OK even on cancel, carrying only emptyFlag, so the
                        // caller gets no "color" extra in this case.
                        setResult(RESULT_OK, new Intent().putExtra("empty", emptyFlag));
                        finish();
                        break;
                    case 2:
                        // Mode 2 closes without setResult, so the caller receives RESULT_CANCELED
                        // by default.
                        finish();
                        break;
                }


                if (colorType == 0) {
                    switch (AppConfig.orderSource) {
                        case 1:
                            MobclickAgent.onEvent(SelectColorActivity.this, "order_carcolor_cancel");
                            break;
                        case 2:
                            MobclickAgent.onEvent(SelectColorActivity.this, "order_carcolor_cancel_shop");
                            break;
                    }

                } else {
                    MobclickAgent.onEvent(SelectColorActivity.this, "order_insidecolor_cancel");
                }

            }
        });

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_color;
    }


    public void loadColorsFromIntent() {
        // colorType is read here too, since mode 2 never calls loadColorsFromServer.
        colorType = getIntent().getIntExtra("color", 0);
        colors = (ArrayList<CarColor>) getIntent().getSerializableExtra("color_list");

        // An empty intent list triggers the style-detail request instead of showing nothing.
        if (colors.isEmpty()) {
            loadColorsFromStyle();
        } else {
            adapter.setData(colors);
            adapter.notifyDataSetChanged();
        }

    }

    public void loadColorsFromServer() {
        colorType = getIntent().getIntExtra("color", 0);

        // The whole request is described by this map: a service name plus the order's city and
        // style ids.
        Map map = new HashMap<>();
        map.put("service", "bitauto.dealerlistandcarcolor");
        map.put("city_id", orderDetail.getCity_id());
        map.put("style_id", orderDetail.getCar_style_id());

        new NetworkRequester(this).requestJsonWithProgress(new TypeToken<CarDealerAndColorBean>() {
                                                           }, map, presenter, "1",
                new HttpErrorCallback<CarDealerAndColorBean>() {
                    @Override
                    public void onResponse(CarDealerAndColorBean response, String from) {
                        // Example: colorType 1 with an empty interior list sets emptyFlag and
                        // shows an empty list. colorType 2 matches no case, so emptyFlag stays
                        // false, yet the line below still shows the interior list.
                        switch (colorType) {
                            case 0:
                                if (response.getCar_color_list().isEmpty()) {
                                    emptyFlag = true;
                                }
                                break;
                            case 1:
                                if (response.getInterior_color_list().isEmpty()) {
                                    emptyFlag = true;
                                }
                                break;
                        }

                        adapter.setData(colorType == 0 ? response.getCar_color_list() : response.getInterior_color_list());
                        adapter.notifyDataSetChanged();
                    }
                });
    }


    /**
     * Fetches the dealers for the tapped color id in the order's city and style, then ends the
     * screen with the color and the dealers as its result.
     */
    public void loadDealersByColor(CarColor color, final int position) {

        Map map = new HashMap<>();
        map.put("service", "bitauto.mall.dealerlist");
        map.put("city_id", orderDetail.getCity_id());
        map.put("style_id", orderDetail.getCar_style_id());
        map.put("color_id", color.getColor_id());

        // Unlike the other loads, this call passes no presenter to the request.
        new NetworkRequester(this, 6).requestJson(new TypeToken<ArrayList<CarDealer>>() {
                                                  }, map, "3",
                new HttpErrorCallback<ArrayList<CarDealer>>() {
                    @Override
                    public void onResponse(ArrayList<CarDealer> response, String from) {

                        Intent intent = new Intent();
                        // The current colors list is added only when the launching intent's "from"
                        // extra is "shoporderdetail"; other callers get just the color and the
                        // dealers.
                        if ("shoporderdetail".equals(getIntent().getStringExtra("from"))) {
                            intent.putExtra("color_list", colors);
                        }

                        // The row is re-read by position when the response arrives, so the adapter
                        // data must not change while the request runs.
                        intent.putExtra("color", adapter.getItem(position));
                        intent.putExtra("dealer_list", response);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }

    /**
     * Fallback for mode 2 when the intent carried no colors: loads the style detail and shows its
     * exterior color list.
     */
    void loadColorsFromStyle() {
        Map map = new HashMap<>();
        map.put("service", "bitauto.carstyledetail");
        map.put("city_id", orderDetail.getCity_id());
        map.put("style_id", orderDetail.getCar_style_id());


        new NetworkRequester(this).requestXmlWithProgress(ShopCarStyleDetail.class, map, presenter, "3",
                new HttpErrorCallback<ShopCarStyleDetail>() {
                    @Override
                    public void onResponse(ShopCarStyleDetail response, String from) {
                        // Replaces colors, so a later loadDealersByColor returns this server list.
                        // An empty response leaves the adapter untouched and the list blank.
                        colors = (ArrayList<CarColor>) response.getCar_color_list();

                        if (!colors.isEmpty()) {
                            adapter.setData(colors);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

    }


    /**
     * Binds each CarColor to a name and a color swatch in layout_color_item; the tap handler sets
     * selectedIndex.
     */
    class ColorAdapter extends BaseListAdapter<CarColor> {
        int selectedIndex = 0;

        public ColorAdapter(Context context) {
            super(context);
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }


        @Override
        public int getLayoutId(int position) {
            return R.layout.layout_color_item;
        }


        @Override
        public View bindView(int position, View convertView, BaseListAdapter.ViewHolder helper) {
            TextView tvName = (TextView) helper.findView(R.id.tv_color_name);
            View colorFrame = helper.findView(R.id.v_color);

            tvName.setText(getItem(position).getColor_name());

            // Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException on anything else, so every rgb value must use that form.
            colorFrame.setBackgroundColor(Color.parseColor(getItem(position).getRgb()));

            return convertView;
        }

    }

}
