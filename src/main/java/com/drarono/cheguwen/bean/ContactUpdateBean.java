/*
 * Holds one contact's id, name, phone, spelling, source id and clue id as a serializable value. It
 * is filled either field by field through setters or copied in one step from a SortContact. String
 * getters pass the stored value through StringUtils.orEmpty, while the int getters return the raw
 * field.
 */
package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;

public class ContactUpdateBean implements Serializable {
    /**
     * Defaults to "0" so a bean built with the no-argument constructor still carries an id string;
     * the SortContact constructor overwrites it with whatever getContactId returns.
     */
    String contacts_id = "0";
    String contacts_name;
    String contacts_phone;
    String contacts_spell;
    int contacts_source_id;
    int clue_id;

    public ContactUpdateBean() {
    }

    /**
     * Copies every field through the contact's getters, so the string values arrive already passed
     * through StringUtils.orEmpty; contact must not be null.
     */
    public ContactUpdateBean(SortContact contact) {
        this.contacts_id = contact.getContactId();
        this.contacts_name = contact.getName();
        this.contacts_phone = contact.getPhone();
        this.contacts_spell = contact.getContacts_spell();
        this.contacts_source_id = contact.getContacts_source_id();
        this.clue_id = contact.getClue_id();
    }

    public int getClue_id() {
        return clue_id;
    }

    public void setContacts_id(String contacts_id) {
        this.contacts_id = contacts_id;
    }

    public void setContacts_phone(String contacts_phone) {
        this.contacts_phone = contacts_phone;
    }

    public void setContacts_spell(String contacts_spell) {
        this.contacts_spell = contacts_spell;
    }

    public String getContacts_spell() {
        return StringUtils.orEmpty(contacts_spell);
    }

    public String getContactId() {
        return StringUtils.orEmpty(contacts_id);
    }

    public String getName() {
        return StringUtils.orEmpty(contacts_name);
    }

    public void setName(String contacts_name) {
        this.contacts_name = contacts_name;
    }

    public String getPhone() {
        return StringUtils.orEmpty(contacts_phone);
    }

    public int getContacts_source_id() {
        return contacts_source_id;
    }
}
