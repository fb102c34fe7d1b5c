/*
 * Builds the request info sent with each search, starting from the SDK default and adding a user
 * id, the device's last passive location and, when a cached geocoder result matches that location,
 * street, state, city and country. One session id is drawn when the factory is built and reused by
 * every create() call, while each call draws a new request id. getLocation and isLocationEnabled
 * are protected so a subclass can change or turn off the location source; getAddress also reads
 * through getLocation, so an override affects both the coordinates and the address.
 */
package com.landarix.android.fd;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.landarix.android.sdk.util.Exposed;
import com.landarix.android.sdk.util.HoundRequestInfoFactory;
import com.landarix.core.model.sdk.HoundRequestInfo;

import java.util.UUID;

/***
 * Provides a default request info object
 * it can be extended if you'd like a custom request object
 */
@Exposed
public class DefaultRequestInfoFactory implements Houndify.RequestInfoFactory {

    private final Context context;
    /**
     * Fixed for the life of this factory, so all requests built by one instance share one session
     * id.
     */
    private final String sessionId;

    @Exposed
    public DefaultRequestInfoFactory(Context context) {
        this.context = context;
        this.sessionId = UUID.randomUUID().toString();
    }

    private String getSessionId() {
        return sessionId;
    }

    @Exposed
    protected boolean isLocationEnabled() {
        // Returning false makes getLocation return null, so create sends neither coordinates nor
        // address fields.
        return true;
    }

    @Exposed
    protected Location getLocation() {
        if (isLocationEnabled() && hasLocationPermission()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The passive provider only hands back a fix something else already obtained, so this
            // can be null; create then skips the location fields.
            return locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } else {
            return null;
        }
    }

    private static boolean areDoublesEqual(double x, double y) {
        final double EPSILON = 0.0001;
        // Tolerance of 0.0001 degrees: for example 37.77490 and 37.77495 differ by 0.00005 and
        // count as equal, while 37.7749 and 37.7751 do not.
        return Math.abs(x - y) < EPSILON;
    }

    private Address getAddress() {
        Location loc = getLocation();
        if (loc != null) {
            // fetchAddress only queues a background lookup whose result is applied by a runnable
            // posted to the main looper, so when this runs on the main thread the read below can
            // only see an earlier fetch's result or null.
            GeocoderService.getInstance(context).fetchAddress(loc.getLatitude(), loc.getLongitude());
            Address addr = GeocoderService.getInstance(context).getLastAddress();

            if (addr != null) {
                // only use the cached address if it matches the current location
                if (areDoublesEqual(addr.getLatitude(), loc.getLatitude())) {
                    if (areDoublesEqual(addr.getLongitude(), loc.getLongitude())) {
                        return addr;
                    }
                }
            }
        }
        return null;
    }

    private boolean hasLocationPermission() {
        PackageManager pm = context.getPackageManager();
        final boolean hasFeature = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        // The location hardware feature and the fine location permission are both required; coarse
        // permission alone gives no location.
        final boolean hasPermission = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        return hasFeature && hasPermission;
    }

    /***
     * Builds the request info, filled with user id, location and address when available.
     * @return the request info
     */
    @Override
    @Exposed
    public HoundRequestInfo create() {
        HoundRequestInfo requestInfo = HoundRequestInfoFactory.getDefault(context);
        requestInfo.setUserId(UserIdFactory.get(context));
        Location loc = getLocation();
        if (loc != null) {
            requestInfo.setLatitude(loc.getLatitude());
            requestInfo.setLongitude(loc.getLongitude());
            requestInfo.setPositionHorizontalAccuracy((double) loc.getAccuracy());
        }

        // getAddress calls getLocation again, so the address is checked against that second fix
        // rather than the one read above.
        Address addr = getAddress();
        if (addr != null) {
            requestInfo.setStreet(addr.getThoroughfare());
            requestInfo.setState(addr.getAdminArea());
            requestInfo.setCity(addr.getLocality());
            requestInfo.setCountry(addr.getCountryCode());
        }

        requestInfo.setRequestId(UUID.randomUUID().toString());
        requestInfo.setSessionId(getSessionId());
        return requestInfo;
    }


}
