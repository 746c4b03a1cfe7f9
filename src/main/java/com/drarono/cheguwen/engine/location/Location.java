/*
 * A cacheable location fix written through setters. Only city can be read back; the other values
 * stay inside the object.
 */
package com.drarono.cheguwen.engine.location;

import java.io.Serializable;

/**
 * 定位结果（可缓存）
 */
public class Location implements Serializable {

    private boolean addr;
    private boolean altitude;
    private String city;
    private String cityCode;
    private double latitude;
    private double longitude;
    private boolean hasRadius;
    private float radius;

    public String getCity() {
        return city;
    }

    public void setAddr(boolean addr) {
        this.addr = addr;
    }

    public void setAltitude(boolean altitude) {
        this.altitude = altitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The two overloads are chosen by argument type: setRadius(true) sets hasRadius, while
     * setRadius(30) widens the int to a float and sets radius.
     */
    public void setRadius(boolean hasRadius) {
        this.hasRadius = hasRadius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
