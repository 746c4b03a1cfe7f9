/*
 * Wraps a single location client that reports results to registered listeners and caches each
 * successful fix on disk. startLocate checks the cache first and answers from it at once. Only on
 * a miss does it start the client, whose callback converts the fix, caches it, stops the client
 * and notifies listeners. Listener registration and notification share one lock.
 */
package com.drarono.cheguwen.engine.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.feedss.lib.cache.DiskCache;
import com.drarono.cheguwen.App;

import java.util.LinkedList;

/**
 * 定位管理类，定位缓存
 */
public class LocationManager {

    private static LocationManager instance;
    private final Object lock = new Object();

    private String cacheKey = "localtion";
    private DiskCache cache;
    private LinkedList<LocationListener> listeners;
    private LocationClient locationClient;

    /**
     * Sets up the client once, with battery-saving mode, addresses requested and gcj02
     * coordinates, and registers the callback that handles its results.
     */
    private LocationManager() {
        cache = DiskCache.get(App.getAppContext());
        listeners = new LinkedList<LocationListener>();
        locationClient = new LocationClient(App.getAppContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
        option.setIsNeedAddress(true);
        option.setAddrType("all");
        option.setCoorType("gcj02");
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // A null result is ignored: the client is not stopped and no listener is told.
                if (bdLocation != null) {
                    int locType = bdLocation.getLocType();
                    String errMsg = LocationErrors.getErrorMessage(locType);
                    Location location = null;
                    // A null message from LocationErrors means a success code, so only then is a
                    // Location built and cached.
                    if (errMsg == null) {
                        location = new Location();
                        location.setAddr(bdLocation.hasAddr());
                        location.setAltitude(bdLocation.hasAltitude());
                        location.setCity(bdLocation.getCity());
                        location.setCityCode(bdLocation.getCityCode());
                        location.setLatitude(bdLocation.getLatitude());
                        location.setLongitude(bdLocation.getLongitude());
                        location.setRadius(bdLocation.hasRadius());
                        location.setRadius(bdLocation.getRadius());
                        // The fix is cached with the argument 180 passed to DiskCache.put, so
                        // startLocate can answer from the cache while the entry remains.
                        cache.put(cacheKey, location, 180);
                    }
                    // The client is stopped after each result, so each cache miss in startLocate
                    // yields one result per start.
                    locationClient.stop();
                    notifyListeners(locType, errMsg, location);
                }
            }
        });
    }

    /**
     * The instance is created on the first call, using the application context.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /**
     * 添加定位监听回调
     */
    public void addListener(LocationListener listener) {
        synchronized (lock) {
            // Adding the same listener twice has no effect.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 移除定位回调
     */
    public void removeListener(LocationListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * 开始定位
     */
    public void startLocate() {
        Location location = (Location) cache.getObject(cacheKey);
        if (location == null) {
            locationClient.start();
        } else {
            // 命中缓存，以定位成功类型回调
            notifyListeners(61, null, location);
        }
    }

    /**
     * errMsg decides success or failure, not locType. Listeners run while the lock is held, over a
     * copy of the list, so a listener may remove itself from its callback.
     */
    private void notifyListeners(int locType, String errMsg, Location location) {
        synchronized (lock) {
            for(LocationListener listener: new LinkedList<LocationListener>(listeners)) {
                if (errMsg == null) {
                    listener.onLocationReceived(location);
                } else {
                    listener.onLocationError(locType, errMsg);
                }
            }
        }
    }
}
