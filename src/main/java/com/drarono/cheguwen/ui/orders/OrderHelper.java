/*
 * Fills one order row in a list and opens the matching detail screen for an order or a commission.
 * bindOrderItem picks the car photo and the status text from the order's numeric source and status
 * codes. openOrderDetail and openCommissionDetail write the source into the shared static
 * AppConfig.orderSource before dispatching, so SelectStyleFragment and ShopOrderCreateActivity
 * later read whichever source was opened last. The class is final and all of its members are
 * static.
 */
package com.drarono.cheguwen.ui.orders;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.App;
import com.drarono.cheguwen.bean.Commission;
import com.drarono.cheguwen.bean.Order;
import com.drarono.cheguwen.ui.usedcar.UsedCarOrderDetailActivity;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.view.widget.CornerMarkImageview;

public final class OrderHelper {

    //绑定订单数据
    public static void bindOrderItem(BaseListAdapter.ViewHolder holder, Order order) {
        // Expects the row layout to hold all six view ids looked up here. Text fields are built by
        // plain concatenation, so a null name part appears as the word null.
        CornerMarkImageview carImage = (CornerMarkImageview) holder.findView(R.id.iv_order_car);
        TextView itemType = (TextView) holder.findView(R.id.tv_order_car_type);
        TextView custom = (TextView) holder.findView(R.id.tv_order_custom);
        TextView modify = (TextView) holder.findView(R.id.tv_order_modify_time);
        TextView orderStatus = (TextView) holder.findView(R.id.tv_order_status);
        TextView orderCode = (TextView) holder.findView(R.id.tv_order_code);

        // Source 4 rows show the order's taoche_car_photo. Every other source, including unknown
        // values, shows car_style_img.
        switch (order.getSource()) {
            case 4:
                ImageUtils.display(order.getTaoche_car_photo(), carImage.getIv_car(), ImageUtils.carStyleOptions);
                break;
            default:
                ImageUtils.display(order.getCar_style_img(), carImage.getIv_car(), ImageUtils.carStyleOptions);
                break;
        }


        // The corner mark gets the raw source code, so the badge follows the same value used to
        // choose the photo above.
        carImage.setSource(order.getSource());
        itemType.setText(order.getMbrand_name() + " " + order.getSerial_name() + " " + order.getCar_style_name());
        custom.setText("客户：" + order.getCustomer_name());
        orderCode.setText("订单编号：" + order.getOrder_code());
        modify.setText("最新变更时间 " + order.getLast_update_time());

        // Maps status codes 1 through 9 to string resources; for example, 7 shows
        // status_order_cancle. Any other code falls to default and leaves the TextView's current
        // text as it was.
        switch (Integer.valueOf(order.getOrder_status())) {
            case 1:
                orderStatus.setText(getString(R.string.status_no_affirm));
                break;
            case 2:
                orderStatus.setText(getString(R.string.status_customer_affirm));
                break;
            case 3:
                orderStatus.setText(getString(R.string.status_broker_affirm));
                break;
            case 4:
                orderStatus.setText(getString(R.string.status_order_affirm));
                break;
            case 5:
                orderStatus.setText(getString(R.string.status_order_no_clean));
                break;
            case 6:
                orderStatus.setText(getString(R.string.status_order_clean));
                break;
            case 7:
                orderStatus.setText(getString(R.string.status_order_cancle));
                break;
            case 8:
                orderStatus.setText(getString(R.string.status_broker_affirm_again));
                break;
            case 9:
                orderStatus.setText(getString(R.string.status_order_pay));
                break;
            default:
                break;
        }

    }

    /**
     * Stores the order's source in AppConfig.orderSource before opening, because other screens
     * read it as the source and to pick price labels. Sources 1, 2 and 4 open their detail screen
     * with request code 1. Any other source opens nothing but still overwrites the value.
     */
    public static void openOrderDetail(Fragment f, Order order) {
        AppConfig.orderSource = order.getSource();
        switch (AppConfig.orderSource) {
            case 1:
                f.startActivityForResult(OrderDetailActivity.createIntent(f.getActivity(), order.getOrder_id()), 1);
                break;
            case 2:
                f.startActivityForResult(ShopOrderDetailActivity.createIntent(f.getActivity(), order.getOrder_id()), 1);
                break;
            case 4:
                f.startActivityForResult(UsedCarOrderDetailActivity.createIntent(f.getActivity(), order.getOrder_id()), 1);
                break;
        }
    }

    /**
     * Uses the same dispatch as openOrderDetail, but for a commission row. It also overwrites
     * AppConfig.orderSource, builds the commission variant of each detail intent carrying phone
     * and status, and uses request code 1. Sources other than 1, 2 and 4 open nothing.
     */
    public static void openCommissionDetail(Fragment f, Commission commission, String phone, int status) {
        AppConfig.orderSource = commission.getSource();
        switch (AppConfig.orderSource) {
            case 1:
                f.startActivityForResult(OrderDetailActivity.createCommissionIntent(f.getActivity(), commission.getOrder_id(), phone, status), 1);
                break;
            case 4:
                f.startActivityForResult(UsedCarOrderDetailActivity.createCommissionIntent(f.getActivity(), commission.getOrder_id(), phone, status), 1);
                break;
            case 2:
                f.startActivityForResult(ShopOrderDetailActivity.createCommissionIntent(f.getActivity(), commission.getOrder_id(), phone, status), 1);
                break;
        }
    }


    /**
     * Resolves strings through the application context, so the static helpers run without a
     * Fragment or Activity.
     */
    private static String getString(int id) {
        return App.getAppContext().getResources().getString(id);
    }

}
