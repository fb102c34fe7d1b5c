/*
 * A ring's speed, source volume, distance and remaining lifespan, taken from a shared static pool.
 * create() reuses a released instance when one is available and overwrites all four fields.
 * release() hands the instance back. Both methods are synchronized on the class because the pool
 * is shared.
 */
package com.landarix.android.fd.view;

import java.util.ArrayDeque;

/**
 * A ring moving outward from the pulse. Instances are pooled, since the view makes them while
 * drawing.
 */
class Wave {

    private static final int POOL_MAX = 32;
    private static final ArrayDeque<Wave> pool = new ArrayDeque<Wave>();

    /** In pixels per second. */
    private double velocity;
    /** The smoothed volume that made it. */
    private double volume;
    /** In pixels from the centre. */
    private double distance;
    /** In milliseconds left. */
    private long lifespan;

    static synchronized Wave create(double velocity, double volume, double distance, long lifespan) {
        final Wave wave = pool.isEmpty() ? new Wave() : pool.pop();
        wave.velocity = velocity;
        wave.volume = volume;
        wave.distance = distance;
        wave.lifespan = lifespan;
        return wave;
    }

    /**
     * A wave must not be used after release, since create() may hand it out again with new values.
     * Once 32 instances are kept, further released waves are dropped, which bounds the pool's
     * size.
     */
    static synchronized void release(Wave wave) {
        if (pool.size() < POOL_MAX) {
            pool.push(wave);
        }
    }

    double getVelocity() {
        return velocity;
    }

    double getDistance() {
        return distance;
    }

    void setDistance(double distance) {
        this.distance = distance;
    }

    long getLifespan() {
        return lifespan;
    }

    void setLifespan(long lifespan) {
        this.lifespan = lifespan;
    }
}
