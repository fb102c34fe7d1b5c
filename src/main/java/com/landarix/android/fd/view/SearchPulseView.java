/*
 * Draws a filled circle whose radius and color follow a smoothed volume level, plus fading ring
 * waves that move outward from its center. setVolume feeds raw samples into a VolumeFunction, and
 * each onDraw advances it one tick, reads the smoothed level and its expanding/contracting state,
 * and turns them into a ratio from 0 to 1. The ratio sets the circle radius, the blend between the
 * start and end colors, and the speed of any new wave. A wave is emitted on the frame where
 * expansion stops, if expansion lasted long enough. start() and stop() clear all waves and timing
 * state; while enabled, every frame calls invalidate() to request the next one.
 */
package com.landarix.android.fd.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.landarix.android.fd.Houndify;
import com.landarix.android.sdk.VoiceSearchUIConfig;
import com.landarix.android.voicesdk.R;

import java.util.ArrayList;

/**
 * Pulses an animation according to the volume data given in {@link #setVolume(int volume)}
 */
public class SearchPulseView extends View {
    private static final String LOG_TAG = SearchPulseView.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;

    /**
     * Milliseconds the pulse must keep expanding before stopping for a wave to be emitted.
     */
    private static final int WAVE_INTERVAL = 50;
    /**
     * Milliseconds a wave lives; also the divisor for its fade, so alpha falls linearly to zero.
     */
    private static final int WAVE_LIFESPAN = 1000;
    /**
     * Wave speed in pixels per second at a volume ratio of 1.0.
     */
    private static final float WAVE_VELOCITY_MAX = 200f;
    /**
     * Smoothed volume that maps to a ratio of 1.0; higher levels are capped there.
     */
    private static final int VOLUME_MAX = 70;

    private static final int DEFAULT_CIRCLE_START_COLOR = Color.BLACK;
    private static final int DEFAULT_CIRCLE_END_COLOR = Color.RED;
    private static final int DEFAULT_WAVE_STROKE_COLOR = Color.BLACK;

    /**
     * Live waves, advanced and drawn each frame and emptied by start() and stop().
     */
    private final ArrayList<Wave> waveList = new ArrayList<Wave>();

    /**
     * Expansion state from the previous frame; onDraw compares it with the current one to find the
     * moment expansion ends.
     */
    private boolean expanding = true;
    /**
     * These defaults apply only when no attributes are given; with attributes, a missing dimension
     * becomes 0.
     */
    private int minPulseLength = 50;
    private int maxPulseLength = 100;

    private int circleStartColor = DEFAULT_CIRCLE_START_COLOR;
    private int circleEndColor = DEFAULT_CIRCLE_END_COLOR;

    private int waveStrokeWidth = 2;
    private int waveStrokeColor = DEFAULT_WAVE_STROKE_COLOR;

    private long lastTimeStamp = 0;
    /**
     * Milliseconds spent expanding since the last contraction; reset to 0 whenever the pulse is
     * not expanding.
     */
    private long waveTimer;

    private boolean enabled = false;

    private View anchorCircleView;

    private VolumeFunction volumeFunction = new VolumeFunction();
    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    public SearchPulseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchPulseView(Context context) {
        this(context, null);
    }

    public SearchPulseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        VoiceSearchUIConfig voiceSearchUIConfig = Houndify.get(getContext()).getVoiceSearchUIConfig();
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R
                    .styleable.houndify_SearchPulse, 0, 0);
            waveStrokeWidth = typedArray.getDimensionPixelSize(R.styleable
                    .houndify_SearchPulse_hsdk_SearchPulse_waveStrokeWidth, 0);
            minPulseLength = typedArray.getDimensionPixelSize(R.styleable
                    .houndify_SearchPulse_hsdk_SearchPulse_minPulseLength, 0);
            maxPulseLength = typedArray.getDimensionPixelSize(R.styleable
                    .houndify_SearchPulse_hsdk_SearchPulse_maxPulseLength, 0);
            circleStartColor = typedArray.getColor(R.styleable
                            .houndify_SearchPulse_hsdk_SearchPulse_circleStartColor,
                    DEFAULT_CIRCLE_START_COLOR);
            circleEndColor = typedArray.getColor(R.styleable
                            .houndify_SearchPulse_hsdk_SearchPulse_circleEndColor,
                    DEFAULT_CIRCLE_END_COLOR);
            waveStrokeColor = typedArray.getColor(R.styleable
                            .houndify_SearchPulse_hsdk_SearchPulse_waveStrokeColor,
                    DEFAULT_WAVE_STROKE_COLOR);
            // A configured search button color overrides the XML stroke color, but only on this
            // path, where attributes are present.
            if (voiceSearchUIConfig.getSearchButtonColor() != null) {
                waveStrokeColor = voiceSearchUIConfig.getSearchButtonColor();
            }

            // A max of 0 is allowed and makes onDraw size the pulse from the view width instead.
            if (maxPulseLength > 0 && maxPulseLength < minPulseLength) {
                throw new IllegalArgumentException("maxPulseLength(" + maxPulseLength + ") must "
                        + "be greater than minPulseLength(" + minPulseLength +")");
            }
            typedArray.recycle();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Becoming visible forces a redraw, which restarts the invalidate loop in onDraw while
        // enabled.
        switch (visibility) {
            case VISIBLE:
                invalidate();
                break;
        }
    }

    /**
     * Feeds a volume sample to the animation.
     *
     * This method may be called multiple times between each call to {@link #onDraw(android.graphics.Canvas)}.
     */
    public void setVolume(int volume) {
        volumeFunction.give(volume);
    }

    private double getVolumeRatio() {
        // Example: a smoothed volume of 35 gives 0.5; anything at or above 70 gives 1.0.
        return Math.min(1.0, volumeFunction.getSmoothed() / VOLUME_MAX);
    }

    /**
     * Start animating.
     */
    public void start() {
        enabled = true;
        volumeFunction.reset();
        // Setting the timestamp to now keeps the first frame's elapsed time small rather than
        // measured from an old value.
        lastTimeStamp = SystemClock.elapsedRealtime();
        waveTimer = 0;
        expanding = true;
        for (Wave w : waveList) {
            Wave.release(w);
        }
        waveList.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Stop animating.
     */
    public void stop() {
        enabled = false;
        volumeFunction.reset();
        lastTimeStamp = 0;
        waveTimer = 0;
        expanding = true;
        for (Wave w : waveList) {
            Wave.release(w);
        }
        waveList.clear();
    }

    /**
     * Set an anchor view for the animation to follow.
     *
     * If the anchor view changes location (i.e. moves) this class will re-position the animation to remain
     * centered on top of the given View. As long as this View is positioned entirely inside of the anchor
     * View, center alignment is accurately preserved.
     *
     * @param anchorCircleView The View to track (center align), or null to disable offsetting
     */
    public void setAnchorView(View anchorCircleView) {
        this.anchorCircleView = anchorCircleView;
    }

    /**
     * Move the waves outward and release the ones whose lifespan has run out.
     * @param diff milliseconds between the current time value and the previous time value
     */
    private void updateWaves(long diff) {
        for (int i = 0; i < waveList.size(); i++) {
            Wave wave = waveList.get(i);
            // Velocity is pixels per second, so at 100 px/s and a 16 ms frame the wave moves 1.6
            // px.
            wave.setDistance(wave.getDistance() + (wave.getVelocity() * diff / 1000));
            wave.setLifespan(wave.getLifespan() - diff);

            if (wave.getLifespan() <= 0) {
                waveList.remove(i);
                // Stepping the index back after removal keeps the element that shifted into slot i
                // from being skipped.
                i--;
                Wave.release(wave);
            }
        }
    }

    private final Rect drawRect = new Rect();
    private final Rect ownRect = new Rect();
    private final Paint paint = new Paint();

    protected void onDraw(Canvas canvas) {
        VoiceSearchUIConfig voiceSearchUIConfig = Houndify.get(getContext()).getVoiceSearchUIConfig();
        if (isInEditMode()) {
            // Mock volume - use real values from setVolume() in your app.
            volumeFunction.give(50);
        }

        volumeFunction.tick();

        long t = SystemClock.elapsedRealtime();
        // Milliseconds since the previous frame; drives wave motion, fade and the wave timer.
        long diff = t - lastTimeStamp;
        lastTimeStamp = t;
        boolean wasExpanding = expanding;
        expanding = volumeFunction.isExpanding();
        double volume = volumeFunction.getSmoothed();
        double volumeRatio = getVolumeRatio();

        getDrawingRect(drawRect);

        // If we are set to follow a view, update our location...
        if (anchorCircleView != null) {
            // Both rectangles are taken in window coordinates so their center difference is the
            // offset needed to center on the anchor.
            fillRectAbs(drawRect, anchorCircleView);
            fillRectAbs(ownRect, this);
            int centerXDiff = drawRect.centerX() - ownRect.centerX();
            int centerYDiff = drawRect.centerY() - ownRect.centerY();
            // drawRect held the anchor's bounds, so it is reset to this view's own drawing rect
            // before being shifted.
            getDrawingRect(drawRect);
            drawRect.offset(centerXDiff, centerYDiff);
        }

        int minPulseDiff = minPulseLength / 2;
        // Example: min 50, max 100 gives a base radius of 25 and 25 px of range; with max 0 and
        // width 200 the range is (200 - 25) / 2 = 87.
        int radiusDiffTotal = maxPulseLength > 0 ?
                (maxPulseLength - minPulseLength) / 2 : (getWidth() - minPulseDiff) / 2;

        // At ratio 0.5 with min 50, max 100: (int)(25 * 0.5) + 25 = 37 px.
        int targetLength = (int) (radiusDiffTotal * volumeRatio) + minPulseDiff;

        updateWaves(diff);

        paint.reset();
        paint.setAntiAlias(true);

        for (int i = 0; i < waveList.size(); i++) {
            Wave wave = waveList.get(i);
            // Alpha scales with remaining lifespan: a full 255 alpha at 500 of 1000 ms left gives
            // 127.
            int alphaStroke = (int) (Color.alpha(waveStrokeColor) *
                    wave.getLifespan() / WAVE_LIFESPAN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(waveStrokeWidth);
            paint.setColor(waveStrokeColor);
            paint.setAlpha(alphaStroke);

            canvas.drawCircle(drawRect.centerX(), drawRect.centerY(), (float) wave.getDistance(), paint);
        }

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Blends linearly from the start color at ratio 0 to the end color at ratio 1, unless a
        // search button color is configured.
        int targetColor = (Integer) argbEvaluator.evaluate((float) volumeRatio, circleStartColor, circleEndColor);
        if (voiceSearchUIConfig.getSearchButtonColor() != null) {
            targetColor = voiceSearchUIConfig.getSearchButtonColor();
        }

        paint.setColor(targetColor);
        canvas.drawCircle(drawRect.centerX(), drawRect.centerY(), targetLength, paint);

        // Emit a new wave when the pulse stops expanding after expanding long enough
        if (expanding) {
            waveTimer += diff;
        } else {
            // Only the single frame that turns from expanding to contracting emits a wave, and
            // only if expansion lasted at least WAVE_INTERVAL.
            if (waveTimer >= WAVE_INTERVAL && wasExpanding && !expanding) {
                Wave newWave = Wave.create(WAVE_VELOCITY_MAX * volumeRatio, volume, targetLength,
                        WAVE_LIFESPAN);
                waveList.add(newWave);
            }
            waveTimer = 0;
        }

        // While enabled, each frame schedules the next; after stop() drawing halts until something
        // else invalidates.
        if (enabled) {
            invalidate();
        }
    }

    private final int[] coords = new int[2];
    private void fillRectAbs(Rect rect, View view) {
        // Position comes from the window origin and size is scaled, so the rect matches the view
        // as drawn, not its layout bounds.
        view.getLocationInWindow(coords);
        rect.set(coords[0], coords[1], coords[0] + (int) (view.getWidth() * view.getScaleX()),
                coords[1] + (int) (view.getHeight() * view.getScaleY()));
    }

}
