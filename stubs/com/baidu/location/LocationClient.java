// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient): hands on to Android's
// LocationManager (the newest last known fix, then updates every scan span of 1000 ms or more, or
// one single update) and, when an address is wanted, Geocoder. Listeners are called on the main
// looper while the client is started.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final String TAG = "LocationClient";
    private final Context context;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handOn(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context, Locale.getDefault());
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            if (last != null) {
                handOn(last);
            }
            String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER
                    : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
            // When no provider is enabled, or when permission is missing, this stub never calls
            // any listener. The Baidu SDK instead still calls onReceiveLocation, with a BDLocation
            // whose location type reports the error.
            if (provider == null) {
                Log.w(TAG, "no location provider enabled");
            } else if (option.scanSpan >= 1000) {
                manager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
            } else if (last == null) {
                manager.requestSingleUpdate(provider, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
    }

    public void stop() {
        started = false;
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
    }

    /** Looks the address up off the main thread, then calls the listeners on the main looper. */
    private void handOn(final Location location) {
        final boolean needAddress = option.needAddress;
        new Thread() {
            @Override
            public void run() {
                final BDLocation bd = new BDLocation();
                bd.latitude = location.getLatitude();
                bd.longitude = location.getLongitude();
                if (needAddress && Geocoder.isPresent()) {
                    try {
                        List<Address> found = geocoder.getFromLocation(bd.latitude, bd.longitude, 1);
                        if (found != null && !found.isEmpty()) {
                            Address address = found.get(0);
                            bd.province = address.getAdminArea();
                            bd.city = address.getLocality();
                            bd.street = address.getThoroughfare();
                            bd.addrStr = address.getAddressLine(0);
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "geocoder failed", e);
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) {
                            return;
                        }
                        for (BDLocationListener listener : listeners) {
                            listener.onReceiveLocation(bd);
                        }
                    }
                });
            }
        }.start();
    }
}
