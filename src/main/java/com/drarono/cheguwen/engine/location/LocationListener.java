/*
 * Receives each location result: a location, or an error code and its message.
 */
package com.drarono.cheguwen.engine.location;

/**
 * 地图定位结果回调
 */
public interface LocationListener {

    /**
     * 定位成功
     */
    void onLocationReceived(Location location);

    void onLocationError(int errorCode, String errorMessage);
}
