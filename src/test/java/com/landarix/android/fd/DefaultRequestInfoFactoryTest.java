/*
 * Checks what DefaultRequestInfoFactory.create puts into a request info. IDs appear on every call;
 * position and street address appear only once location is both available and permitted. The test
 * reads the IDs first, then sets a last known location without permission. It then grants the
 * location feature and fine-location permission and supplies a geocoder address. Finally it waits
 * on the main looper until GeocoderService has fetched that address.
 */
package com.landarix.android.fd;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.landarix.TestSupport;
import com.landarix.core.model.sdk.HoundRequestInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DefaultRequestInfoFactoryTest.ShadowOneAddressGeocoder.class)
public class DefaultRequestInfoFactoryTest {

    /** A geocoder that knows one address, at the place the test puts the device. */
    @Implements(Geocoder.class)
    public static class ShadowOneAddressGeocoder {
        /**
         * Static because Robolectric creates the shadow itself. The test sets it before any
         * position is available, and getFromLocation returns it whatever coordinates are asked.
         */
        static Address address;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so code that checks for one goes on to request an
            // address.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(address);
        }
    }

    @Test
    public void createFillsIdsAlwaysAndPositionOnlyWithPermissionAndLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DefaultRequestInfoFactory factory = new DefaultRequestInfoFactory(app);

        HoundRequestInfo first = factory.create();
        HoundRequestInfo second = factory.create();
        assertNotNull(first.getUserId());
        // A second factory on the same application sees the same user ID, so the ID outlives one
        // factory instance.
        assertEquals(first.getUserId(), new DefaultRequestInfoFactory(app).create().getUserId());
        assertEquals(first.getSessionId(), second.getSessionId());
        // The session ID instead belongs to one factory: it is equal across that factory's calls
        // and different in a new factory.
        assertNotEquals(first.getSessionId(), new DefaultRequestInfoFactory(app).create().getSessionId());
        assertNotEquals(first.getRequestId(), second.getRequestId());

        // A last known location alone is not used without the fine-location permission.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(37.7749);
        location.setLongitude(-122.4194);
        location.setAccuracy(12f);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
        // Null shows that the position is left out while the permission is missing, even though a
        // location exists.
        assertNull(factory.create().getLatitude());

        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        // Marks fine location as both requested and granted in the package info that the shadow
        // PackageManager reports, so permission checks for this package pass.
        info.requestedPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        Address address = new Address(Locale.US);
        // The address lies within 0.00001 degrees of the device location, while the position
        // fields checked below come from the Location.
        address.setLatitude(37.77491);
        address.setLongitude(-122.41941);
        address.setThoroughfare("Market Street");
        address.setLocality("San Francisco");
        address.setAdminArea("CA");
        address.setCountryCode("US");
        ShadowOneAddressGeocoder.address = address;

        HoundRequestInfo located = factory.create();
        // Delta 0 requires the Location's exact values, and its accuracy of 12f comes back as
        // 12.0.
        assertEquals(37.7749, located.getLatitude(), 0);
        assertEquals(-122.4194, located.getLongitude(), 0);
        assertEquals(12.0, located.getPositionHorizontalAccuracy(), 0);
        // No street yet: the address is fetched in the background and has not arrived when create
        // runs straight after the permission is granted.
        assertNull(located.getStreet());

        // The address comes once the geocoder service has fetched one that matches the position.
        TestSupport.awaitMain(() -> GeocoderService.getInstance(app).getLastAddress() != null);
        HoundRequestInfo addressed = factory.create();
        assertEquals("Market Street", addressed.getStreet());
        assertEquals("San Francisco", addressed.getCity());
        assertEquals("CA", addressed.getState());
        assertEquals("US", addressed.getCountry());
    }
}
