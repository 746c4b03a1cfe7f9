// Stand-in for the Baidu location SDK (not served; a device service): one location fix.
package com.baidu.location;

public class BDLocation {

    private final int locType;
    private final String city;
    private final String cityCode;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public BDLocation(int locType, String city, String cityCode, double latitude, double longitude, float radius) {
        this.locType = locType;
        this.city = city;
        this.cityCode = cityCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getLocType() {
        return locType;
    }

    public boolean hasAddr() {
        return city != null;
    }

    /**
     * Always false in this stub, whereas the real class reports whether the fix has an altitude.
     */
    public boolean hasAltitude() {
        return false;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasRadius() {
        return radius > 0;
    }

    public float getRadius() {
        return radius;
    }
}
