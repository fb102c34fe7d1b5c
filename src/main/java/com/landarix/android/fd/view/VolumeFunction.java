/*
 * Keeps a smoothed volume level. give() may be called many times between frames and keeps only the
 * maximum. tick() moves the smoothed value towards that maximum and clears it. reset() returns all
 * three fields to zero.
 */
package com.landarix.android.fd.view;

/**
 * Smooths the volume samples given between two frames: each tick moves the smoothed value part of
 * the way towards the loudest sample given since the last tick.
 */
class VolumeFunction {

    /** Share of the distance to the target covered per tick. */
    private static final double SMOOTHING = 0.3;

    private int loudest;
    private double smoothed;
    private boolean expanding;

    void give(int volume) {
        loudest = Math.max(loudest, volume);
    }

    void tick() {
        final double previous = smoothed;
        // Example: smoothed 10 and loudest 60 give 10 + 50 × 0.3 = 25. When nothing was given the
        // target is 0, so the value decays by 30% per tick.
        smoothed += (loudest - smoothed) * SMOOTHING;
        expanding = smoothed > previous;
        loudest = 0;
    }

    double getSmoothed() {
        return smoothed;
    }

    /**
     * @return true when the last tick made the smoothed volume grow
     */
    boolean isExpanding() {
        return expanding;
    }

    void reset() {
        loudest = 0;
        smoothed = 0;
        expanding = false;
    }
}
