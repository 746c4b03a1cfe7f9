/*
 * Feeds a sticky-header sectioned list of SortContact entries that has a checkbox on each row.
 * setContacts passes the flat list to ContactsAddActivity.groupByLetter and replaces the groups.
 * The SectionedAdapter base class then asks for section counts, item counts, headers and item
 * views by section and position. Each header shows its section title, and getSections returns
 * those titles in section order. A row's checkbox only mirrors the contact's isChecked flag;
 * nothing here changes that flag.
 */
package com.drarono.cheguwen.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.SortContact;
import com.drarono.cheguwen.ui.contacts.ContactsAddActivity;
import com.drarono.cheguwen.view.stickyheaderlist.Section;
import com.drarono.cheguwen.view.stickyheaderlist.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactsExpandAdapter extends SectionedAdapter {

	private List<Section<SortContact>> groups = new ArrayList<Section<SortContact>>();

	@Override
	public Object getItemAt(int section, int position) {
		return getChild(section, position);
	}

	public SortContact getChild(int group,int child) {
		SortContact contact = null;
		// A negative child index yields null instead of reaching into the list.
		if (child >= 0) {
			contact = groups.get(group).getItems().get(child);
		}
		return contact;
	}

	@Override
	public long getItemIdAt(int section, int position) {
		// Packs section and position into one id, with position in the low 8 bits: section 2,
		// position 5 gives 2<<8|5 = 517. Ids stay distinct only for positions 0 to 255.
		return section<<8|position;
	}

	@Override
	public int getSectionCount() {
		return groups.size();
	}

	@Override
	public int getSectionItemCount(int section) {
		// A section whose item list is null counts as having zero items.
		return groups.get(section).getItems() == null ? 0 : groups.get(section)
				.getItems().size();
	}

	@Override
	public View getItemView(int section, final int position, View convertView,
			ViewGroup parent) {
		if (convertView==null) {
			convertView=View.inflate(parent.getContext(), R.layout.contact_checked_item, null);
		}

		TextView name=(TextView)convertView.findViewById(R.id.tv_contact_name);
		TextView phone=(TextView)convertView.findViewById(R.id.tv_contact_phone);
		CheckBox cb_select=(CheckBox)convertView.findViewById(R.id.cb_select);
		if (getChild(section, position).isChecked()) {
			cb_select.setChecked(true);
		} else {
			cb_select.setChecked(false);
		}
		name.setText(getChild(section, position).getName());
		phone.setText(getChild(section, position).getPhone());
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.layout_expand_list_title, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_title)).setText(groups
				.get(section).getTitle());

		return convertView;
	}

	@Override
	public Object[] getSections() {
        List<String> temp = new ArrayList<String>();
        
        for (Section<SortContact> s : groups) {
            temp.add(s.getTitle());
        }
        return temp.toArray();
	}

	public void setContacts(List<SortContact> contacts) {
		// A null list is ignored, which keeps the current groups and skips the refresh.
		if (contacts!=null) {
			this.groups = ContactsAddActivity.groupByLetter(contacts);
			this.notifyDataSetChanged();
		}
	}
}
