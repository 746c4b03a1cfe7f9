/*
 * One record in BookBean's appointment list: customer, car, city, budget and content fields, plus
 * a list of Schedules. Only clues_id and clues_phone have setters; everything else is read-only
 * here.
 */
package com.drarono.cheguwen.bean;

import java.io.Serializable;
import java.util.List;

public class Book implements Serializable {
    int clues_id;
    String clues_userName;
    String create_time;
    String clues_make_name;
    String clues_model_name;
    String clues_phone;
    String intention_level_name;
    /**
     * An int code that defaults to 0 when never filled; this class gives it no meaning.
     */
    int clues_status;
    String clues_city_name;
    /**
     * The budget is kept as text, so any comparison needs parsing first.
     */
    String clues_budget;
    String clues_content;
    /**
     * Null when never filled, since it has no default value.
     */
    List<Schedules> clues_schedules;

    public int getClues_id() {
        return clues_id;
    }

    public void setClues_id(int clues_id) {
        this.clues_id = clues_id;
    }

    public String getClues_userName() {
        return clues_userName;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getClues_make_name() {
        return clues_make_name;
    }

    public String getClues_model_name() {
        return clues_model_name;
    }

    public String getClues_phone() {
        return clues_phone;
    }

    public void setClues_phone(String clues_phone) {
        this.clues_phone = clues_phone;
    }

    public String getIntention_level_name() {
        return intention_level_name;
    }

    public int getClues_status() {
        return clues_status;
    }

    public String getClues_city_name() {
        return clues_city_name;
    }

    public String getClues_budget() {
        return clues_budget;
    }

    public String getClues_content() {
        return clues_content;
    }

    public List<Schedules> getClues_schedules() {
        return clues_schedules;
    }
}
