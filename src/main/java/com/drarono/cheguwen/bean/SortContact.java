/*
 * Represents a contact in a list that is sorted by its sortLetters, carrying id, name, phone,
 * spelling, source id, clue id and a checked flag for selection. The three constructors with
 * arguments fill progressively more fields and leave the rest at null or 0. ContactUpdateBean
 * copies its values through the getters here, so the StringUtils.orEmpty applied to the strings
 * carries over into that bean.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.Sortable;
import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

/**
 * Implements Sortable through getSortLetters. No constructor sets sortLetters, so it stays null
 * until setSortLetters is called.
 */
public class SortContact implements Sortable, Serializable {
    private boolean isChecked = false;
    private String sortLetters;
    private String contacts_id;
    private String contacts_name;
    private String contacts_phone;
    private String contacts_spell;
    private int contacts_source_id;
    private int clue_id;

    public SortContact() {
    }

    public SortContact(String contacts_id, String contacts_name, String contacts_phone) {
        this.contacts_id = contacts_id;
        this.contacts_name = contacts_name;
        this.contacts_phone = contacts_phone;
    }

    public SortContact(String contacts_id, String contacts_name, String contacts_phone, String contacts_spell) {
        this.contacts_id = contacts_id;
        this.contacts_name = contacts_name;
        this.contacts_phone = contacts_phone;
        this.contacts_spell = contacts_spell;
    }

    public SortContact(String contacts_id, String contacts_name, String contacts_phone, String contacts_spell, int contacts_source_id, int clue_id){
        this.contacts_id = contacts_id;
        this.contacts_name = contacts_name;
        this.contacts_phone = contacts_phone;
        this.contacts_spell = contacts_spell;
        this.contacts_source_id = contacts_source_id;
        this.clue_id = clue_id;
    }

    public void setClue_id(int clue_id) {
        this.clue_id = clue_id;
    }

    public void setContacts_source_id(int contacts_source_id) {
        this.contacts_source_id = contacts_source_id;
    }

    public int getContacts_source_id() {
        return contacts_source_id;
    }

    public int getClue_id() {
        return clue_id;
    }

    public String getContacts_spell() {
        return StringUtils.orEmpty(contacts_spell);
    }

    public void setContacts_spell(String contacts_spell) {
        this.contacts_spell = contacts_spell;
    }

    public String getContactId() {
        return StringUtils.orEmpty(contacts_id);
    }

    public void setContactId(String contacts_id) {
        this.contacts_id = contacts_id;

    }

    public String getName() {
        return StringUtils.orEmpty(contacts_name);
    }

    public void setName(String contacts_name) {
        this.contacts_name = contacts_name;
    }

    /**
     * Returns the letters through StringUtils.orEmpty, like the other string getters.
     */
    @Override
    public String getSortLetters() {
        return StringUtils.orEmpty(sortLetters);
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getPhone() {
        return StringUtils.orEmpty(contacts_phone);
    }

    public void setPhone(String contacts_phone) {
        this.contacts_phone = contacts_phone;
    }


    public boolean isChecked() {
        return isChecked;
    }

    /**
     * isChecked starts false and changes only through this setter; the ContactUpdateBean
     * constructor does not copy it.
     */
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
