/*
 * Binds TaocheSellingBean listings into order rows. Each row shows the full car name, the price
 * followed by the wan_yuan string, purchase year and mileage, a photo, an optional detail link and
 * an optional commission. The background follows the listing's checked flag. The detail link opens
 * WebViewActivity with the listing URL. The commission line depends on the global
 * AppConfig.showStyle flag.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.AppConfig;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.TaocheSellingBean;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.utils.ImageUtils;
import com.drarono.cheguwen.view.widget.CornerMarkImageview;

/**
 * 我要买车列表Adapter
 * 
 */
public class UsedCarOrderAdapter extends BaseListAdapter<TaocheSellingBean> {
	/**
	 * Used for string lookups and to start WebViewActivity from the detail link's click listener.
	 */
	Context context;

	public UsedCarOrderAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public int getLayoutId(int position) {
		return R.layout.layout_used_car_order_item;
	}

	@Override
	public View bindView(int i, View view, final ViewHolder holder) {
		View rl_order_item = holder.findView(R.id.rl_order_item);
		CornerMarkImageview iv_car = (CornerMarkImageview) holder.findView(R.id.iv_order_car);
		TextView tv_car_series = (TextView) holder.findView(R.id.tv_order_car_series);
		TextView tv_car_price = (TextView) holder.findView(R.id.tv_order_car_price);
		TextView tv_year_and_mileage = (TextView) holder.findView(R.id.tv_order_car_year_and_mileage);
		TextView tv_commission = (TextView) holder.findView(R.id.tv_order_car_year_and_commission);
		TextView tv_car_url = (TextView) holder.findView(R.id.iv_order_detail);
		tv_car_series.setText(getItem(i).getTaoche_car_full_name());

		// A checked flag of 0 gives a white background and 1 gives gray. Any other value leaves
		// the background as it was.
		switch (getItem(i).getTaoche_is_checked()) {
		case 0:
			rl_order_item.setBackgroundResource(R.color.white);
			break;
		case 1:
			rl_order_item.setBackgroundResource(R.color.gray);
			break;

		default:
			break;
		}

		tv_car_price.setText(this.context.getString(R.string.used_car_real_price)
				+ getItem(i).getTaoche_car_price() + this.context.getString(R.string.wan_yuan));

		StringBuilder sb = new StringBuilder();
		// Produces the year, the year string, a slash, the mileage and the mileage string, so year
		// value Y and mileage M read "Y" + year label + "/M" + mileage label.
		sb.append(getItem(i).getTaoche_buy_car_year()).append(this.context.getString(R.string.year)).append("/")
				.append(getItem(i).getTaoche_driving_mileage()).append(this.context.getString(R.string.wan_mileage_other));
		tv_year_and_mileage.setText(sb.toString());

		ImageUtils.display(getItem(i).getTaoche_car_photo(), iv_car.getIv_car(),
				ImageUtils.transparentImageOptions);
		final String url = getItem(i).getTaoche_car_ucar_info_url();
		// A null or empty URL makes the link INVISIBLE, keeping its space, and attaches no new
		// listener.
		if(TextUtils.isEmpty(url)){
		    tv_car_url.setVisibility(View.INVISIBLE);
		}else{
		    tv_car_url.setVisibility(View.VISIBLE);
		    
		    tv_car_url.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View v) {
		            if (!TextUtils.isEmpty(url)) {
		                context.startActivity(WebViewActivity.createIntent(context, 7, url));
		            }
		        }
		    });    
		}

		// Commission is shown only when AppConfig.showStyle is true. Otherwise INVISIBLE keeps the
		// row height unchanged.
		if (AppConfig.showStyle) {
			tv_commission.setVisibility(View.VISIBLE);
			String commission = getItem(i).getCommission();
			// Only the exact strings "0" and "0.00" count as no commission and show the no-data
			// string. Anything else, such as "120", gets the yuan suffix.
			if ("0".equals(commission) || "0.00".equals(commission)) {
				commission = this.context.getString(R.string.used_car_no_data);
			} else {
				commission += this.context.getString(R.string.yuan);
			}
			tv_commission.setText(context.getString(R.string.reference_commission) + commission);
		} else {
			tv_commission.setVisibility(View.INVISIBLE);
		}

		return view;

	}

}
