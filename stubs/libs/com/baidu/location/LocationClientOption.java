// Stand-in for the Baidu location SDK (not served; a device service): location request settings.
package com.baidu.location;

public class LocationClientOption {

    /**
     * Only Battery_Saving; the SDK adds high-accuracy and device-sensor modes.
     */
    public enum LocationMode {
        Battery_Saving
    }

    LocationMode mode;
    boolean needAddress;
    String addrType;
    String coorType;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
