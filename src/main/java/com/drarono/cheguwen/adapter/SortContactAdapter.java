/*
 * Shows SortContact entries in a letter-indexed ListView; each row has a name, phone, checkbox and
 * status icons. Checked state is kept per row position in a static map shared by every instance.
 * Each position is reset to false whenever a list is set, and getView reads the map back so that
 * redraws restore it. A tap on the phone text passes the row position to the ItemClickListener
 * given at construction. A tap on the checkbox flips both the map entry and the contact's
 * isChecked flag. Which icons and checkboxes appear also depends on which activity the Context is.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.feedss.lib.util.LogUtil;
import com.feedss.lib.util.StringUtil;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.ui.contacts.RecommendContactActivity;

import java.util.HashMap;
import java.util.List;

public class SortContactAdapter extends BaseAdapter implements SectionIndexer {
	private List<SortContact> contacts = null;
	private Context context;
	/**
	 * Static, so its entries outlive any single adapter. Keys are list positions, not contacts, so
	 * after the list changes an entry applies to whichever contact now sits at that position.
	 */
	private static HashMap<Integer, Boolean> checkedMap = new HashMap<Integer, Boolean>();

	public SortContactAdapter(Context context, List<SortContact> list,
			ItemClickListener listener) {
		this.context = context;
		this.contacts = list;
		// Only positions below the new list's size are reset. Keys at or above it, left over from
		// a longer earlier list, stay in the map.
		for (int i = 0; i < list.size(); i++) {
			getCheckedMap().put(i, false);
		}
		this.listener = listener;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	public void setContacts(List<SortContact> list) {
		this.contacts = list;
		for (int i = 0; i < list.size(); i++) {
			getCheckedMap().put(i, false);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.contacts.size();
	}

	public Object getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		ContactViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ContactViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.contact_listview_item, null);
			viewHolder.name = (TextView) view.findViewById(R.id.tv_contact_name);
			viewHolder.phone = (TextView) view.findViewById(R.id.tv_contact_phone);
			viewHolder.moreIcon = (ImageView) view.findViewById(R.id.iv_list_more);
			viewHolder.tipIcon=(ImageView) view.findViewById(R.id.iv_list_tip);
			viewHolder.checkBox=(CheckBox) view.findViewById(R.id.checkbox);
			viewHolder.clueIcon=(ImageView) view.findViewById(R.id.iv_clue);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ContactViewHolder) view.getTag();
		}
		// The more icon is made visible for these two hosts but never hidden here, so for other
		// hosts its visibility comes from the layout.
		if (context instanceof NewMainActivity
				|| context instanceof RecommendContactActivity) {
			viewHolder.moreIcon.setVisibility(View.VISIBLE);
		}
		// On the recommendation screen, a contact with an empty name gets an INVISIBLE checkbox,
		// which still keeps its space in the row.
		if (context instanceof RecommendContactActivity) {
			if (StringUtil.isEmpty(contacts
					.get(position).getName())) {
				viewHolder.checkBox.setVisibility(View.INVISIBLE);
			}else{
				viewHolder.checkBox.setVisibility(View.VISIBLE);
			}
		}
		// An empty name shows the tip icon and gray text. A named contact hides the tip and gets a
		// blue phone and a black name. Both branches set all three properties, so a reused row
		// carries none of them over.
		if (StringUtil.isEmpty(contacts
				.get(position).getName())) {
			viewHolder.tipIcon.setVisibility(View.VISIBLE);
			viewHolder.phone.setTextColor(view.getResources().getColor(R.color.dark_gray));
			viewHolder.name.setTextColor(view.getResources().getColor(R.color.dark_gray));
		}else{
			viewHolder.tipIcon.setVisibility(View.GONE);
			viewHolder.phone.setTextColor(view.getResources().getColor(R.color.blue));
			viewHolder.name.setTextColor(view.getResources().getColor(R.color.black));
		}
		//在给view赋值前，先定位状态,因为调用notifyDataSetChanged会导致重新调用getview
		if (checkedMap!=null&&checkedMap.containsKey(position)) {
			viewHolder.checkBox.setChecked(checkedMap.get(position));
		}else{
			viewHolder.checkBox.setChecked(false);
		}
		LogUtil.debug("" + StringUtil.isEmpty(contacts
				.get(position).getName()));
		viewHolder.name.setText(contacts
				.get(position).getName());
		viewHolder.phone.setText(contacts
				.get(position).getPhone());
		// A new listener is created on each bind and captures the final position, so a recycled
		// row reports the position it was last bound to.
		viewHolder.phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onItemClick(position);
			}
		});
		viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unboxing the map value requires an entry for this position, which the
				// constructor or setContacts puts in.
				if (checkedMap.get(position)) {
					checkedMap.put(position, false);
					setCheckedMap(checkedMap);
					contacts.get(position).setIsChecked(false);
				}else{
					checkedMap.put(position, true);
					setCheckedMap(checkedMap);
					contacts.get(position).setIsChecked(true);
				}

			}
		});
		// A source id of 0 hides the clue icon; any other value shows it.
		if (contacts.get(position).getContacts_source_id()==0) {
			viewHolder.clueIcon.setVisibility(View.GONE);
		}else{
			viewHolder.clueIcon.setVisibility(View.VISIBLE);
		}
		// Applied after the earlier containsKey branch, so the map value decides the final
		// checkbox state. Like the click handler, it needs an entry for the position.
		viewHolder.checkBox.setChecked(getCheckedMap().get(position));
		return view;

	}
	static final class ContactViewHolder{
		TextView phone;
		TextView name;
		ImageView moreIcon;
		ImageView tipIcon;
		ImageView clueIcon;
		CheckBox checkBox;
	} 

	/**
	 * Returns the char code of the first sort letter without upper-casing it. For example, "m"
	 * gives 109, whereas getPositionForSection compares upper-cased letters.
	 */
	public int getSectionForPosition(int position) {
		return contacts.get(position).getSortLetters().charAt(0);
	}
	public static HashMap<Integer, Boolean> getCheckedMap() {
		return checkedMap;
	}
	public static void setCheckedMap(HashMap<Integer, Boolean> checkedMap) {
		SortContactAdapter.checkedMap = checkedMap;
	}

	/**
	 * 根据分类首字母的Char ascii值获取第一次出现该首字母的位置，没有则返回-1
	 */
	public int getPositionForSection(int section) {

		// The first row whose upper-cased sort letter equals the section char wins. Null or empty
		// sort letters are skipped, and -1 means no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = contacts.get(i).getSortLetters();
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

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	private ItemClickListener listener;

}
