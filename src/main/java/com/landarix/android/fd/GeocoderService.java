/*
 * Reverse geocodes coordinates on a background HandlerThread and keeps just the most recent
 * Address, shared through one process-wide instance. fetchAddress queues a lookup and returns at
 * once; the worker asks the platform Geocoder for one result and posts it to the main looper,
 * where lastAddress and its timestamp are written. getLastAddress hands back that address only
 * while it is younger than five minutes, clearing it otherwise.
 */
package com.landarix.android.fd;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.List;

/***
 * House a geo coder
 */
class GeocoderService {

    private final static String LOG_TAG = "GeocoderService";
    private final static boolean LOG_DEBUG = false;

    /**
     * 1000 × 60 × 5 = 300000 ms.
     */
    private final static long ADDRESS_TTL = 1000 * 60 * 5; // 5 min

    private static GeocoderService instance;
    // Application context
    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Handler workerHandler;

    /**
     * Synchronized so concurrent first calls create one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized GeocoderService getInstance(Context context) {
        if (instance == null) {
            instance = new GeocoderService(context);
        }

        return instance;
    }
    private final HandlerThread hThread;

    private Address lastAddress = null;
    /**
     * Paired with elapsedRealtime; until the first result arrives lastAddress is null regardless
     * of this value.
     */
    private long lastAddressTimestamp = -1;

    private GeocoderService(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        hThread = new HandlerThread("GeocoderService", Process.THREAD_PRIORITY_BACKGROUND);
        hThread.start();
        workerHandler = new Handler(hThread.getLooper());
    }

    public void fetchAddress(double lat, double lng) {
        workerHandler.post(new FetchRunnable(lat, lng));
    }

    public Address getLastAddress() {
        long now = SystemClock.elapsedRealtime();
        // Example: stored at 1000000 ms and read at 1300001 ms gives 300001, above 300000, so the
        // address is cleared and null returned.
        if (now - lastAddressTimestamp > ADDRESS_TTL) {
            lastAddress = null;
        }
        return lastAddress;
    }

    private class FetchRunnable implements Runnable {

        private final double lat;
        private final double lng;

        public FetchRunnable(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public void run() {
            if (Geocoder.isPresent()) {
                try {
                    Geocoder geocoder = new Geocoder(context);
                    // Runs on the worker thread; a thrown exception is caught below and leaves the
                    // previous address in place.
                    final List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                    if (addresses.size() > 0) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Written on the main looper, so the fields are changed on the
                                // same thread as main-thread getLastAddress calls.
                                lastAddress = addresses.get(0);
                                lastAddressTimestamp = SystemClock.elapsedRealtime();
                            }
                        });

                    }
                } catch (Exception e) {
                    // geocoding failed; keep the previous address
                }
            }
        }
    }
}
