/*
 * Lists the car styles passed in the fragment arguments and lets the user pick one for the hosting
 * SelectStyleActivity. The host owns the selection: a tap forwards the style to its selectStyle,
 * and each row compares its style id with the host's selectedStyle to show the check mark. Price
 * labels depend on the static AppConfig.orderSource and AppConfig.showStyle, so they reflect
 * whatever those held when a row was last bound. The fragment must be attached to a
 * SelectStyleActivity, because both paths cast getActivity to it.
 */
package com.drarono.cheguwen.ui.orders;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.feedss.lib.ViewInjector;
import com.feedss.lib.view.annotation.ViewId;
import com.umeng.analytics.MobclickAgent;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.CarStyle;

import java.util.ArrayList;

public class SelectStyleFragment extends Fragment {

    @ViewId(R.id.list)
    private ListView styleList;

    private ArrayList<CarStyle> styles;
    private StyleListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_style, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewInjector.inject(this, view);
        // The arguments must carry an ArrayList of CarStyle under the key style; setupList passes
        // it straight to the adapter.
        styles = (ArrayList<CarStyle>) getArguments().getSerializable("style");
        setupList();
    }

    private void setupList() {
        adapter = new StyleListAdapter(getActivity());
        adapter.setData(styles);
        styleList.setAdapter(adapter);
        // After the host records the choice, notifyDataSetChanged rebinds the visible rows so the
        // check mark moves to the tapped style.
        styleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((SelectStyleActivity) getActivity()).selectStyle(adapter.getItem(position));
                adapter.notifyDataSetChanged();
                MobclickAgent.onEvent(getActivity(), "order_carkind_list");
            }
        });
    }

    /**
     * Lets the host redraw rows after its selection or the global flags change. It works only
     * after onViewCreated has created the adapter.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    class StyleListAdapter extends BaseListAdapter<CarStyle> {

        public StyleListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int position) {
            return R.layout.layout_style_item;
        }

        @Override
        public View bindView(int position, View convertView, BaseListAdapter.ViewHolder viewHolder) {
            LinearLayout ly_style_price = (LinearLayout) viewHolder.findView(R.id.lyt_style_price);
            TextView carName = (TextView) viewHolder.findView(R.id.tv_style_name);
            TextView styleNamePrice = (TextView) viewHolder.findView(R.id.tv_style_price_name);
            TextView styleUnDiscountPrice = (TextView) viewHolder.findView(R.id.tv_style_price_un_discount);
            TextView styleCommissionText = (TextView) viewHolder.findView(R.id.tv_style_price);
            TextView styleDiscountText = (TextView) viewHolder.findView(R.id.tv_style_price_discount);
            ImageView carselected = (ImageView) viewHolder.findView(R.id.iv_style_selected);

            carName.setText(getItem(position).getCar_style_name());
            // Source 1 labels the price with car_style_hui_price and shows the discount price.
            // Source 2 uses car_style_shop_price and the refer price. For any other source neither
            // text is set here, so the row keeps what the layout or an earlier binding left.
            switch (AppConfig.orderSource) {
                case 1:
                    styleNamePrice.setText(getResources().getString(R.string.car_style_hui_price));
                    styleDiscountText.setText(getItem(position).getDiscount_price_string());
                    break;
                case 2:
                    styleNamePrice.setText(getResources().getString(R.string.car_style_shop_price));
                    styleDiscountText.setText(getItem(position).getRefer_price());
                    break;
            }

            styleUnDiscountPrice.setText(getItem(position).getCar_style_msrp());
            // ORs the strike-through flag into the existing paint flags so the other flags stay
            // set, drawing the MSRP crossed out.
            styleUnDiscountPrice.getPaint().setFlags(styleUnDiscountPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            styleCommissionText.setText(getItem(position).getCar_style_commission_string());
            // Compares ids with equals, so each style needs a non-null id. The host's
            // selectedStyle is read on every bind.
            if (getItem(position).getCar_style_id().equals(((SelectStyleActivity) getActivity()).selectedStyle.getCar_style_id())) {
                carselected.setVisibility(View.VISIBLE);
            } else {
                carselected.setVisibility(View.INVISIBLE);
            }
            // INVISIBLE rather than GONE keeps the price block's space, so row heights stay the
            // same when showStyle is off.
            if (AppConfig.showStyle) {
                ly_style_price.setVisibility(View.VISIBLE);
            } else {
                ly_style_price.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
