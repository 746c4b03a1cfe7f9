/*
 * Lists CarBrand entries for a ListView that supports letter-based jumping through SectionIndexer.
 * The list is held as given and replaced through setBrands, which calls notifyDataSetChanged.
 * getView reuses rows through a BrandViewHolder stored as the view tag. It either loads each
 * brand's logo through ImageUtils or hides it, depending on a flag fixed at construction. Sections
 * are the char codes of each brand's first sort letter rather than indexes into getSections, which
 * returns null.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.utils.ImageUtils;

import java.util.List;

/**
 * 品牌Adapter
 * 
 */
public class CarBrandAdapter extends BaseAdapter implements SectionIndexer {
	private List<CarBrand> brands = null;
	private Context context;
	/**
	 * Set only by the three-argument constructor. When true, every row's logo view is GONE and no
	 * image is loaded.
	 */
	private boolean hideLogo=false;
	public CarBrandAdapter(Context mContext, List<CarBrand> list) {
		this.context = mContext;
		this.brands = list;
	}
	public CarBrandAdapter(Context mContext, List<CarBrand> list,boolean hideLogo) {
		this.context = mContext;
		this.brands = list;
		this.hideLogo=hideLogo;
	}
	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	public void setBrands(List<CarBrand> list) {
		this.brands = list;
		notifyDataSetChanged();
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the char code of the first sort letter, so 'B' gives 66, which is the value
		// getPositionForSection compares against. Unlike that method, it does not upper-case the
		// letter.
		return brands.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类首字母的Char ascii值获取第一次出现该首字母的位置，没有则返回-1
	 */
	public int getPositionForSection(int section) {
		// Scans from the top, so the first matching row wins. Rows with null or empty sort letters
		// are skipped. For example, section 66 with sort letters "a", "b", "B" returns 1, because
		// "b" upper-cases to 'B'.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = brands.get(i).getSortLetters();
			if (sortStr != null && sortStr.length() > 0) {
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	public List<CarBrand> getBrands() {
		return brands;
	}

	public Object getItem(int position) {
		return getBrand(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public CarBrand getBrand(int position) {
		return brands.get(position);
	}

	public int getCount() {
		return this.brands.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BrandViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new BrandViewHolder();
			convertView = View.inflate(this.context,
					R.layout.layout_brand_item, null);
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.iv_car_logo);
			viewHolder.brandName = (TextView) convertView
					.findViewById(R.id.tv_car_brand);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (BrandViewHolder) convertView.getTag();
		}
		// A reused row whose logo was set GONE is never made visible again. This stays consistent
		// only because hideLogo cannot change after construction.
		if(hideLogo){
			viewHolder.logo.setVisibility(View.GONE);
		}else{
			ImageUtils.display(getBrand(position).getLogo(), viewHolder.logo, ImageUtils.brandImageOptions);
		}
		viewHolder.brandName.setText(getBrand(position).getMbrand_name());

		return convertView;
	}

	class BrandViewHolder {
		ImageView logo;
		TextView brandName;
	}

}
