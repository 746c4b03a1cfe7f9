/*
 * Shows a fixed list of order-status filters built from two string arrays and returns the one the
 * user taps to the caller. onCreate runs header, list and data setup in that order, because
 * initData fills the adapter that initList creates. The incoming "position" extra marks the filter
 * chosen last time with a check icon. A tap puts the chosen OrderSearch in the result under
 * "position", finishes with RESULT_OK and sends one analytics event for that row. The cancel text
 * finishes without setting any result.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.base.LoadingHelper;
import com.drarono.cheguwen.base.SimpleBaseActivity;
import com.drarono.cheguwen.bean.OrderSearch;

import java.util.ArrayList;
import java.util.List;

public class OrderSearchActivity extends SimpleBaseActivity{

    @ViewId(value = R.id.tv_title)
    private TextView tv_title;
    @ViewId(value = R.id.tv_yes)
    private TextView tv_yes;
    @ViewId(value = R.id.list)
    private ListView list;
    @ViewId(value = R.id.lyt_header)
    private RelativeLayout lyt_header;

    /**
     * Filled once in initData and read by the click listener by row index, so row i of the list
     * returns entry i of this list.
     */
    private List<OrderSearch> orderSearches;

    private OrderSearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setup();
    }


    private void setup(){
        initHeader();
        initList();
        initData();

    }
    /**
     * Pairs the name, the parsed status and the index at the same position in the two arrays, e.g.
     * entry 2 gets order[2], Integer.valueOf(orderStatus[2]) and position 2. order_search_status
     * needs at least as many entries as order_search, and each must parse as an integer, or this
     * throws.
     */
    private void initData(){
        orderSearches = new ArrayList<>();
        String[] order = getResources().getStringArray(R.array.order_search);
        String[] orderStatus = getResources().getStringArray(R.array.order_search_status);
        for (int i=0; i < order.length; i++){
            OrderSearch orderSearch = new OrderSearch();
            orderSearch.setName(order[i]);
            orderSearch.setOrder_status(Integer.valueOf((orderStatus[i])));
            orderSearch.setPosition(i);
            orderSearches.add(orderSearch);
        }
        // bindView reads names from orders, so setOrders gets the same list given to setData to
        // keep the row count and the row text in step.
        adapter.setData(orderSearches);
        adapter.setOrders(orderSearches);
        adapter.notifyDataSetChanged();
    }

    private void initList() {
        adapter = new OrderSearchAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The caller receives the whole OrderSearch under the key "position", the same key
                // this screen reads on start to restore the check mark.
                intent.putExtra("position", orderSearches.get(position));
                setResult(RESULT_OK, intent);
                finish();
                // Rows 1 to 7 each map to their own status event id; any other row, including row
                // 0, leaves eventId empty. The event is still sent after finish() because finish
                // only schedules the activity's teardown.
                String eventId = "";
                switch (position) {
                    case 1:
                        eventId = "status_customer_no_affirm";
                        break;
                    case 2:
                        eventId ="status_customer_affirm";
                        break;
                    case 3:
                        eventId ="status_pay";
                        break;
                    case 4:
                        eventId =  "status_order_affirm";
                        break;
                    case 5:
                        eventId =  "status_order_no_clean";
                        break;
                    case 6:
                        eventId = "status_order_clean";
                        break;
                    case 7:
                        eventId = "status_order_cancle";
                        break;

                }
                MobclickAgent.onEvent(OrderSearchActivity.this, eventId);
            }
        });


        // The check mark is restored by the stored index, not by comparing statuses, so this
        // depends on the arrays keeping the same order between calls.
        OrderSearch orderSearch = (OrderSearch)getIntent().getSerializableExtra("position");
        if (orderSearch != null){

            adapter.setSelectedPosition(orderSearch.getPosition());
        }
        presenter = new LoadingHelper(this,list);
    }

    private void initHeader() {
        // The header layout is hidden and tv_yes becomes a cancel button; it finishes without
        // setResult, so the caller gets the default RESULT_CANCELED and no data.
        tv_title.setText("订单状态");
        lyt_header.setVisibility(View.GONE);
        tv_yes.setVisibility(View.VISIBLE);
        tv_yes.setText("取消");
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                MobclickAgent.onEvent(OrderSearchActivity.this, "order_search_back");
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_order_search;
    }

    class OrderSearchAdapter extends com.feedss.lib.BaseListAdapter<OrderSearch> {

        private List<OrderSearch> orders;
        /**
         * -1 matches no row, so no check icon shows until setSelectedPosition is called.
         */
        private int selectedPosition = -1;

        public OrderSearchAdapter(Context context) {
            super(context);
        }

        /**
         * A null index leaves the current selection as it is.
         */
        public void setSelectedPosition(Integer selectedIndex){
            if (selectedIndex != null) {
                selectedPosition = selectedIndex;
            }
        }

        public void setOrders(List<OrderSearch> orders){
            this.orders = orders;
        }

        @Override
        public int getLayoutId(int position) {
            return R.layout.layout_ordersearch_item;
        }

        @Override
        public View bindView(int position, View convertView, com.feedss.lib.BaseListAdapter.ViewHolder holder) {
            TextView tv_search_name = (TextView) holder.findView(R.id.tv_search_name);
            ImageView iv_search_selected = (ImageView) holder.findView(R.id.iv_search_selected);
            tv_search_name.setText(orders.get(position).getName());
            // INVISIBLE rather than GONE keeps the icon's space, so the rows stay the same width
            // whether checked or not.
            iv_search_selected.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
