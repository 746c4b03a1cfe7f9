// Stand-in for the Baidu location SDK (not served; a device service): start() reports on the main thread the location given by the settings cheguwen.location.city/.citycode/.lat/.lng/.type (161 = fix, 62/63/167... = failure).
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Posts a single report per start and ignores the option's scan span, whereas the real client
     * keeps reporting at that span when one is set.
     */
    public void start() {
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = currentLocation();
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private BDLocation currentLocation() {
        int type = Integer.parseInt(System.getProperty("cheguwen.location.type", "161"));
        String city = option != null && option.needAddress ? System.getProperty("cheguwen.location.city", "北京市") : null;
        return new BDLocation(type, city, System.getProperty("cheguwen.location.citycode", "131"),
                Double.parseDouble(System.getProperty("cheguwen.location.lat", "39.915")),
                Double.parseDouble(System.getProperty("cheguwen.location.lng", "116.404")), 40f);
    }
}
