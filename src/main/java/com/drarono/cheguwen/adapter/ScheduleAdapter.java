/*
 * Shows Schedules entries in clues_schedules_item rows, each with the event time, intention level
 * name and event title.
 */
package com.drarono.cheguwen.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.feedss.lib.BaseListAdapter;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.bean.Schedules;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends BaseListAdapter<Schedules> {

	/**
	 * Holds the list passed to the constructor. bindView reads rows from this field rather than
	 * through getItem, so it has to stay in step with the data the base adapter counts.
	 */
	private List<Schedules> schedules = new ArrayList<>();

	public ScheduleAdapter(Context context, List<Schedules> schedules) {
		super(context, schedules);
		this.schedules = schedules;
	}

	@Override
	public int getLayoutId(int position) {
		return R.layout.clues_schedules_item;
	}

	@Override
	public View bindView(int i, View view, ViewHolder holder) {
		TextView schedule_record_time = (TextView) holder
				.findView(R.id.schedule_record_time);
		TextView intention_level_name = (TextView) holder
				.findView(R.id.intention_level_name);
		TextView schedule_record_title = (TextView) holder
				.findView(R.id.schedule_record_title);
		schedule_record_time.setText(schedules.get(i).getEvent_time());
		intention_level_name
				.setText(schedules.get(i).getIntention_level_name());
		schedule_record_title.setText(schedules.get(i).getEvent_title());

		return view;

	}

}
