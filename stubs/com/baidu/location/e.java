// Stand-in for Baidu location's LocationClient (obfuscated com.baidu.location.e), not served: a fix from the device's own location services (LocationManager's last known location, Geocoder for the place); no location, no fix.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class e {
    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BDLocationListener listener;

    public e(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context);
    }

    public void registerLocationListener(BDLocationListener listener) {
        this.listener = listener;
    }

    /** start(): asks for a location fix; it reaches the listener on the main thread. */
    public void a() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation fix = locate();
                if (fix != null && listener != null) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceiveLocation(fix);
                        }
                    });
                }
            }
        }).start();
    }

    private BDLocation locate() {
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) {
                    continue;
                }
                List<Address> places = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (places == null || places.isEmpty()) {
                    return null;
                }
                return new BDLocation(places.get(0).getAdminArea(), places.get(0).getLocality(), location.getLongitude(), location.getLatitude());
            }
        } catch (SecurityException | java.io.IOException ex) { // no location permission, no geocoder service
        }
        return null;
    }
}
