package com.drarono.cheguwen.bean;

import com.drarono.cheguwen.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

public class DBLocation implements Serializable {
    List<DBLocation> cityList;
    /**
     * Area and region ids start at "0" and Name at an empty string; the constructor with arguments
     * replaces them with the values passed, including null.
     */
    String AreaId = "0";
    String RegionId = "0";
    String Name = "";
    String ParentId;
    String Spelling;

    public DBLocation() {

    }

    public DBLocation(String areaId, String regionId, String name, String parentId, String spelling) {
        super();
        this.AreaId = areaId;
        this.RegionId = regionId;
        this.Name = name;
        this.ParentId = parentId;
        this.Spelling = spelling;
    }

    /**
     * Returns the stored reference itself, possibly null, so changes the caller makes to the list
     * show up in this object.
     */
    public List<DBLocation> getCityList() {
        return cityList;
    }

    public void setCityList(List<DBLocation> cityList) {
        this.cityList = cityList;
    }

    public String getAreaId() {
        return StringUtils.orEmpty(AreaId);
    }

    public String getRegionId() {
        return StringUtils.orEmpty(RegionId);
    }

    public String getName() {
        return StringUtils.orEmpty(Name);
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setAreaId(String areaId) {
        this.AreaId = areaId;
    }

    public void setRegionId(String regionId) {
        this.RegionId = regionId;
    }

    public void setParentId(String parentId) {
        this.ParentId = parentId;
    }

    public void setSpelling(String spelling) {
        this.Spelling = spelling;
    }

    public String getParentId() {
        return StringUtils.orEmpty(ParentId);
    }

    public String getSpelling() {
        return StringUtils.orEmpty(Spelling);
    }
}
