/*
 * Shows the dealers for an order and returns the chosen one, with both loading and result shape
 * set by AppConfig.orderSource. In mode 1 the list comes from the dealer-and-color service, and a
 * tap returns the CarDealer itself under "dealer". In mode 2 the list comes from the intent's
 * "dealer_list", or from a dealer request for the order's exterior color when that list is null or
 * empty. A mode 2 tap returns the row index together with the whole list. DealerAdapter takes the
 * mode as its type to choose the row layout and the bound fields, and the presenter shows an empty
 * view when either request yields no dealers.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.drarono.cheguwen.bean.CarDealer;
import com.drarono.cheguwen.bean.CarDealerAndColorBean;
import com.drarono.cheguwen.bean.OrderDetail;
import com.drarono.cheguwen.bean.UserInfoBean;
import com.drarono.cheguwen.callback.HttpErrorCallback;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.http.NetworkRequester;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectDealerActivity extends SimpleBaseActivity {

    /**
     * Read from the "order" extra in init before any load; its city, style and exterior color ids
     * feed the requests.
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

    private DealerAdapter adapter;
    /**
     * Backs the mode 2 result. It must be the same list the adapter shows, so that the returned
     * index points at the tapped dealer. The mode 1 load never fills it.
     */
    private ArrayList<CarDealer> dealers = new ArrayList<CarDealer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        orderDetail = (OrderDetail) getIntent().getSerializableExtra("order");

        setupHeader();
        setupList();

        switch (AppConfig.orderSource) {
            case 1:
                loadDealersAndColors();
                break;
            case 2:
                loadDealersFromIntent();
                break;
        }

    }

    private void setupList() {
        // orderSource is passed as the adapter type. It chooses both the row layout and which
        // fields are bound.
        adapter = new DealerAdapter(this, AppConfig.orderSource);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();

                switch (AppConfig.orderSource) {
                    case 1:
                        // Mode 1 returns the full CarDealer object.
                        setResult(RESULT_OK, new Intent().putExtra("dealer", adapter.getItem(position)));
                        break;
                    case 2:
                        // Mode 2 returns an index plus the list, e.g. a tap on the third row sends
                        // dealer 2. The index only has meaning against the list sent with it.
                        setResult(RESULT_OK, new Intent().putExtra("dealer", position).putExtra("dealer_list", dealers));
                        break;
                }

                // Runs for every mode, so a orderSource other than 1 or 2 closes without a result.
                finish();
                MobclickAgent.onEvent(SelectDealerActivity.this, "order_4S_list");
            }
        });
        // Created before init starts a load, since both load paths pass it to progress requests;
        // showEmpty displays the empty text set here.
        presenter = new LoadingHelper(this, listView);
        presenter.setEmptyText(getString(R.string.no_dealer_car));
    }

    private void setupHeader() {
        titleView.setText(R.string.title_activity_select_dealer);
        confirmView.setVisibility(View.INVISIBLE);

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only schedules the close, so the analytics below still run. No result
                // is set here, so the caller gets RESULT_CANCELED by default.
                finish();
                switch (AppConfig.orderSource) {
                    case 1:
                        MobclickAgent.onEvent(SelectDealerActivity.this, "order_4S_back");
                        break;
                    case 2:
                        MobclickAgent.onEvent(SelectDealerActivity.this, "order_4S_back_shop");
                        break;
                }
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_select_dealer;
    }

    public void loadDealersFromIntent() {
        // An absent extra yields null, which the check below treats like an empty list.
        dealers = (ArrayList<CarDealer>) getIntent().getSerializableExtra("dealer_list");

        if (dealers == null || dealers.isEmpty()) {
            // Fallback for mode 2: queries the dealers for the order's exterior color.
            loadDealersForColor();
        } else {
            adapter.setData(dealers);
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * Mode 1 load. Only the dealer list of the combined response is used, and dealers stays empty.
     */
    public void loadDealersAndColors() {
        Map map = new HashMap<>();
        map.put("service", "bitauto.dealerlistandcarcolor");
        map.put("city_id", orderDetail.getCity_id());
        map.put("style_id", orderDetail.getCar_style_id());

        new NetworkRequester(this).requestJsonWithProgress(new TypeToken<CarDealerAndColorBean>() {
                                                           }, map, presenter, "1",
                new HttpErrorCallback<CarDealerAndColorBean>() {
                    @Override
                    public void onResponse(CarDealerAndColorBean response, String from) {
                        // An empty dealer list switches the presenter to its empty view with the
                        // no-dealer text instead of leaving a blank list.
                        if (response.getDealer_list().isEmpty()) {
                            presenter.showEmpty();
                        } else {
                            adapter.setData(response.getDealer_list());
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
    }

    public void loadDealersForColor() {

        Map map = new HashMap<>();
        map.put("service", "bitauto.mall.dealerlist");
        map.put("city_id", orderDetail.getCity_id());
        map.put("style_id", orderDetail.getCar_style_id());
        map.put("color_id", orderDetail.getExterior_color_id());


        new NetworkRequester(this).requestJsonWithProgress(new TypeToken<ArrayList<CarDealer>>() {
                                                           }, map, presenter, "3",
                new HttpErrorCallback<ArrayList<CarDealer>>() {
                    @Override
                    public void onResponse(ArrayList<CarDealer> response, String from) {

                        // Stored before display so that a mode 2 tap returns this exact list.
                        dealers = response;
                        if (dealers.isEmpty()) {
                            presenter.showEmpty();
                        } else {

                            adapter.setData(dealers);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }


    /**
     * Row adapter whose type is the orderSource value: 1 shows contact details, 2 shows price and
     * stock, and other values use the default layout but bind nothing.
     */
    class DealerAdapter extends BaseListAdapter<CarDealer> {
        int selectedIndex = 0;
        /**
         * Read once when the adapter is built, so a certification change while the screen is open
         * does not affect the rows.
         */
        UserInfoBean userInfo = UserManager.getInstance().getUserInfo();

        int type;

        public DealerAdapter(Context context, int type) {
            super(context);
            this.type = type;
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }


        @Override
        public int getLayoutId(int position) {
            // The default layout is used for every type except 2.
            int id = R.layout.layout_dealer_item;
            switch (type) {
                case 2:
                    id = R.layout.layout_dealer_item_shop;
                    break;
            }
            return id;
        }


        @Override
        public View bindView(final int position, View convertView, BaseListAdapter.ViewHolder helper) {
            switch (type) {
                case 1:
                    TextView tvName = (TextView) helper.findView(R.id.tv_dealer_name);
                    TextView tvManager = (TextView) helper.findView(R.id.tv_dealer_manager);
                    TextView tvPhone = (TextView) helper.findView(R.id.tv_dealer_phone);

                    tvName.setText(getItem(position).getDealer_full_name());
                    // Contact name and phone are shown only to a certificated user; anyone else,
                    // including a null user, gets the phone row hidden.
                    if (userInfo != null && userInfo.isCertificated()) {
                        tvManager.setText(getString(R.string.contact) + getItem(position).getSales_manager_name());
                        tvPhone.setText(getItem(position).getDealer_phone());
                        // The listener reads the dealer again at tap time, using the captured
                        // position.
                        tvPhone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String phone = getItem(position).getDealer_phone();
                                String key = getString(R.string.zhuan);
                                // dial only the part before the extension marker
                                String phoneNum = phone.contains(key) ? phone.substring(0, phone.indexOf(key)) : phone;
                                Uri call = Uri.parse("tel:" + phoneNum);
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, call);
                                startActivity(intent);
                            }
                        });
                    } else {
                        helper.findView(R.id.ly_dealer_phone).setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    TextView tvName2 = (TextView) helper.findView(R.id.tv_dealer_name);
                    TextView tvPrice = (TextView) helper.findView(R.id.tv_dealer_price);
                    TextView tvNum = (TextView) helper.findView(R.id.tv_dealer_num);


                    tvName2.setText(getItem(position).getDealer_full_name());
                    // The R.string.wan text is appended straight after the price, with no space
                    // added.
                    tvPrice.setText(getItem(position).getRefer_price() + getString(R.string.wan));

                    tvNum.setText(getItem(position).getStock_info());

                    break;
            }

            return convertView;
        }

    }

}
