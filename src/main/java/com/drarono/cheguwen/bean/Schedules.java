/*
 * Holds one schedule entry: an int id, an intention level with its display name, an event title,
 * an event time and a creation time. Unlike most beans here, the getters return fields exactly as
 * stored, with no StringUtils.orEmpty, so any string may come back null.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;

public class Schedules implements Serializable {
	String intention_level;
	int scheduleid;
	String event_time;
	String intention_level_name;
	String event_title;
	String create_time;
	
	/**
	 * Takes every field at once. Because this constructor is declared, Java adds no implicit
	 * no-argument constructor, so each instance must be built with all six values.
	 */
	public Schedules(String intention_level, int scheduleid, String event_time, String intention_level_name,
			String event_title, String create_time) {
		super();
		this.intention_level = intention_level;
		this.scheduleid = scheduleid;
		this.event_time = event_time;
		this.intention_level_name = intention_level_name;
		this.event_title = event_title;
		this.create_time = create_time;
	}
	public int getScheduleid() {
		return scheduleid;
	}
	public void setScheduleid(int scheduleid) {
		this.scheduleid = scheduleid;
	}
	public String getEvent_time() {
		return event_time;
	}
	public void setEvent_time(String event_time) {
		this.event_time = event_time;
	}
	public String getIntention_level() {
		return intention_level;
	}
	public void setIntention_level(String intention_level) {
		this.intention_level = intention_level;
	}
	public String getIntention_level_name() {
		return intention_level_name;
	}
	public void setIntention_level_name(String intention_level_name) {
		this.intention_level_name = intention_level_name;
	}
	public String getEvent_title() {
		return event_title;
	}
	public void setEvent_title(String event_title) {
		this.event_title = event_title;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	
	
	
}
