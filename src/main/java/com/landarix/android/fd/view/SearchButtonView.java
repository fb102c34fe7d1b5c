/*
 * Renders a three-state voice search button and animates between the states. Each State constant
 * carries an optional enter transition and an optional exit transition. setCurrentState cancels
 * running animators and runs the current state's exit transition if it has one. Once that
 * transition reports completion, enterState swaps in the state's drawable and runs the new state's
 * enter transition, passing it the previous state. The transitions keep no state of their own and
 * act on the view passed to them, registering their animators in the view's activeAnimators set so
 * a later state change can cancel them. The idle image is a layered drawable whose icon layers are
 * wrapped in SimpleAdjustableDrawable, so each layer can be scaled and rotated on its own.
 */
package com.landarix.android.fd.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.landarix.android.fd.Houndify;
import com.landarix.android.sdk.VoiceSearchUIConfig;
import com.landarix.android.voicesdk.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Clicks are routed through onClickInternal to the listener registered for whichever state is
 * current at the moment of the click.
 */
public class SearchButtonView extends ImageView {
    /**
     * Enum constants are created once, so each transition instance is shared by every
     * SearchButtonView; the transitions hold no fields and get the view and its animator set as
     * arguments. LISTENING has no exit transition, so leaving it enters the next state
     * immediately.
     */
    public enum State {
        IDLE(new IdleStateEnterTransition(), new IdleStateExitTransition()),
        LISTENING(new ListeningStateEnterTransition(), null),
        SEARCHING(new SearchingStateEnterTransition(), new SearchingStateExitTransition());

        private final StateEnterTransition enterTransition;
        private final StateExitTransition exitTransition;

        State(StateEnterTransition enterTransition, StateExitTransition exitTransition) {
            this.enterTransition = enterTransition;
            this.exitTransition = exitTransition;
        }

        private boolean hasEnterTransition() {
            return enterTransition != null;
        }

        private boolean hasExitTransition() {
            return exitTransition != null;
        }
    }

    /**
     * Length of one full 360 degree turn of the searching spinner; the rotation repeats
     * indefinitely.
     */
    private static final int SEARCHING_ROTATION_DURATION_MS = 500;
    private static final int MAIN_TRANSITION_DURATION_MS = 300;

    /**
     * Called by enterState before currentState is updated, so oldState is the state being left, or
     * null on the very first entry.
     */
    private interface StateEnterTransition {
        void onEnter(State oldState, SearchButtonView searchButtonView, Set<Animator> activeAnimators);
    }

    /**
     * setCurrentState enters the next state only from the listener's onExitTransitionComplete
     * callback, and until it fires every further setCurrentState call is treated as pending.
     */
    private interface StateExitTransition {
        void onExit(StateExitTransitionCompleteListener listener, State newState, SearchButtonView searchButtonView,
                    Set<Animator> activeAnimators);
    }

    private interface StateExitTransitionCompleteListener {
        void onExitTransitionComplete();
    }

    /**
     * Drawable shown for each state; initialize fills in all three entries.
     */
    private Map<State, Drawable> stateDrawables = new HashMap<State, Drawable>();
    /**
     * Kept so the idle transitions can reach its unpressed layers and animate the icon layers.
     */
    private PressableButtonDrawable idleDrawableContainer;
    private PressableButtonDrawable ttsDrawableContainer;
    /**
     * Looked up by currentState on each click; a state with no entry ignores clicks.
     */
    private Map<State, OnClickListener> stateClickListeners = new HashMap<State, OnClickListener>();
    /**
     * Animators started by the transitions, so setCurrentState can cancel them; entries are added
     * and removed from animator callbacks, and setCurrentState iterates over a copy.
     */
    private final Set<Animator> activeAnimators = Collections.synchronizedSet(new HashSet<Animator>());
    /**
     * State last entered; keeps its old value while an exit transition runs, so clicks during that
     * time go to the old state's listener.
     */
    private State currentState;
    /**
     * Non-null only while an exit transition runs; holds the state to enter when it completes, and
     * later setCurrentState calls overwrite it.
     */
    private State pendingNextState;

    public SearchButtonView(Context context) {
        super(context);
        initialize();
    }

    public SearchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SearchButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SearchButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    /**
     * Builds the drawables for all three states before entering IDLE; on that first entry
     * currentState is null, so the exit step is skipped and the idle enter transition returns at
     * once.
     */
    private void initialize() {
        stateDrawables.put(State.LISTENING, getContext().getResources().getDrawable(R.drawable.houndify_btn_search_listening_state));
        VoiceSearchUIConfig voiceSearchUIConfig = Houndify.get(getContext())
                .getVoiceSearchUIConfig();
        Drawable searchBackgroundDrawable = getContext().getResources().getDrawable(
                R.drawable.houndify_btn_search_background);
        // SRC_ATOP keeps the background's own alpha and replaces its color with the configured
        // one; with no color configured the resource is left untinted.
        if (voiceSearchUIConfig.getSearchButtonColor() != null) {
            searchBackgroundDrawable.setColorFilter(voiceSearchUIConfig.getSearchButtonColor(),
                    PorterDuff.Mode.SRC_ATOP);
        }
        // Searching shows the background with the loader drawn on top; the whole view is then spun
        // by SearchingStateEnterTransition.
        LayerDrawable searchingDrawable = new LayerDrawable(new Drawable[] {
                searchBackgroundDrawable,
                getContext().getResources().getDrawable(R.drawable.houndify_btn_search_loader) });
        stateDrawables.put(State.SEARCHING, searchingDrawable);
        idleDrawableContainer = createIdleDrawable(getContext());
        stateDrawables.put(State.IDLE, idleDrawableContainer.completeDrawable);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInternal();
            }
        });
        setCurrentState(State.IDLE);
    }

    private void onClickInternal() {
        OnClickListener clickListenerForState = stateClickListeners.get(currentState);
        if (clickListenerForState != null) {
            clickListenerForState.onClick(this);
        }
    }

    /**
     * Registers the same listener for all three states, so clicks reach it whatever state the
     * button is in.
     */
    public void setRegularOnClickListener(OnClickListener clickListener) {
        stateClickListeners.put(State.IDLE, clickListener);
        stateClickListeners.put(State.LISTENING, clickListener);
        stateClickListeners.put(State.SEARCHING, clickListener);
    }

    /**
     * Example: IDLE to LISTENING starts the idle exit (a 37 ms grow and then a 112 ms shrink of
     * the mic icon) and sets pendingNextState to LISTENING. If SEARCHING is requested before that
     * ends, currentState becomes LISTENING and pendingNextState becomes SEARCHING. When the exit
     * completes, enterState(SEARCHING) runs with LISTENING as the old state, so the IDLE-only
     * shrink is skipped.
     */
    public void setCurrentState(State newState) {
        // An exit transition is still running: nothing is cancelled and only the state it will
        // enter is replaced.
        if (pendingNextState != null) {
            currentState = pendingNextState;
            pendingNextState = newState;
            return;
        } else {
            // Iterates over a copy because cancelling an animator also fires its end listener,
            // which removes it from activeAnimators during the loop.
            Set<Animator> copyOfActiveAnimators = new HashSet<Animator>(activeAnimators);
            for (Animator animator : copyOfActiveAnimators) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
            }
            // The exit transition gets newState to choose its animation; completion may arrive
            // synchronously, in which case enterState runs before onExit returns.
            if (currentState != null && currentState.hasExitTransition()) {
                pendingNextState = newState;
                currentState.exitTransition.onExit(new StateExitTransitionCompleteListener() {
                    @Override
                    public void onExitTransitionComplete() {
                        // Reads the field rather than newState, so a target replaced by a later
                        // call during the exit takes effect.
                        enterState(pendingNextState);
                        pendingNextState = null;
                    }
                }, newState, this, activeAnimators);
            } else {
                enterState(newState);
            }
        }
    }

    /**
     * Pairs the idle StateListDrawable with its unpressed LayerDrawable, whose layers 1 and 2 the
     * idle transitions animate.
     */
    private static class PressableButtonDrawable {
        private final StateListDrawable completeDrawable;
        private final LayerDrawable unpressedLayers;

        private PressableButtonDrawable(StateListDrawable completeDrawable, LayerDrawable unpressedLayers) {
            this.completeDrawable = completeDrawable;
            this.unpressedLayers = unpressedLayers;
        }
    }

    /**
     * Layer order matters: index 0 is the background, and indices 1 and 2 are the wrapped icons
     * that the idle transitions fetch by index and cast to SimpleAdjustableDrawable.
     */
    private static PressableButtonDrawable createIdleDrawable(Context ctx) {
        final LayerDrawable unpressedDrawable = new LayerDrawable(new Drawable[] {
                ctx.getResources().getDrawable(R.drawable.houndify_btn_search_bg),
                new SimpleAdjustableDrawable(ctx.getResources().getDrawable(R.drawable.houndify_btn_search_s_default)),
                new SimpleAdjustableDrawable(ctx.getResources().getDrawable(R.drawable.houndify_btn_search_mic))
        });
        final Drawable pressedDrawable = ctx.getResources().getDrawable(R.drawable.houndify_btn_search_pressed);
        final StateListDrawable idleDrawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the pressed image must come before
        // the empty state set, which matches every state.
        idleDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        idleDrawable.addState(new int[]{}, unpressedDrawable);
        return new PressableButtonDrawable(idleDrawable, unpressedDrawable);
    }

    /**
     * Runs the enter transition before updating currentState so the transition sees the state
     * being left.
     */
    private void enterState(State newState) {
        setImageDrawable(stateDrawables.get(newState));
        if (newState.hasEnterTransition()) {
            newState.enterTransition.onEnter(currentState, this, activeAnimators);
        }
        currentState = newState;
    }

    private static class SearchingStateEnterTransition implements StateEnterTransition {
        private static final float ANGLE = 360.0f;

        @Override
        public void onEnter(State oldState, final SearchButtonView searchButtonView,
                            final Set<Animator> activeAnimators) {
            // View animation spinning the whole view about its center, 0 to 360 degrees every 500
            // ms at constant speed, repeated until the searching exit clears it.
            RotateAnimation rotateAnimation = new RotateAnimation(0, ANGLE,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(SEARCHING_ROTATION_DURATION_MS);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            searchButtonView.startAnimation(rotateAnimation);

            // Only a change from IDLE shrinks the view to 0.652 over 200 ms, because the LISTENING
            // enter transition already scales it to that size.
            if (oldState == State.IDLE) {
                final float searchingScale = 0.652f;
                final AnimatorSet scaleAnimators = new AnimatorSet();
                scaleAnimators.playTogether(
                        ObjectAnimator.ofFloat(searchButtonView, "scaleX", searchingScale),
                        ObjectAnimator.ofFloat(searchButtonView, "scaleY", searchingScale)
                );
                scaleAnimators.setDuration(200);
                scaleAnimators.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(scaleAnimators);
                    }

                    // A cancelled shrink snaps to the target scale, so a state change
                    // mid-animation never leaves the view at an in-between size; the end callback
                    // also fires after cancel and removes the set.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        searchButtonView.setScaleX(searchingScale);
                        searchButtonView.setScaleY(searchingScale);
                    }
                });
                // Added before start so setCurrentState can cancel it from the first frame.
                activeAnimators.add(scaleAnimators);
                scaleAnimators.start();
            }
        }
    }

    private static class SearchingStateExitTransition implements StateExitTransition {
        @Override
        public void onExit(StateExitTransitionCompleteListener listener, State newState,
                           SearchButtonView searchButtonView, Set<Animator> activeAnimators) {
            // Clears the rotation animation set by the searching enter transition, then completes
            // at once, so the next state is entered synchronously.
            searchButtonView.setAnimation(null);
            listener.onExitTransitionComplete();
        }
    }

    private static class ListeningStateEnterTransition implements StateEnterTransition {

        @Override
        public void onEnter(State oldState, final SearchButtonView searchButtonView, final Set<Animator> activeAnimators) {
            // Shrinks the view to 0.652 of its size over 100 ms from any previous state; a cancel
            // snaps to that scale.
            final float listeningScale = 0.652f;
            final AnimatorSet scaleAnimators = new AnimatorSet();
            scaleAnimators.playTogether(
                    ObjectAnimator.ofFloat(searchButtonView, "scaleX", listeningScale),
                    ObjectAnimator.ofFloat(searchButtonView, "scaleY", listeningScale)
            );
            scaleAnimators.setDuration(100);
            scaleAnimators.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    activeAnimators.remove(scaleAnimators);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    searchButtonView.setScaleX(listeningScale);
                    searchButtonView.setScaleY(listeningScale);
                }
            });
            activeAnimators.add(scaleAnimators);
            scaleAnimators.start();
        }
    }

    private static class IdleStateExitTransition implements StateExitTransition {

        @Override
        public void onExit(final StateExitTransitionCompleteListener listener, State newState,
                           final SearchButtonView searchButtonView, final Set<Animator> activeAnimators) {
            // Only IDLE to LISTENING is animated; for any other target the exit completes
            // immediately.
            if (newState == State.LISTENING) {
                final LayerDrawable unpressedStateLayers = searchButtonView.idleDrawableContainer.unpressedLayers;
                final SimpleAdjustableDrawable iconLayer = (SimpleAdjustableDrawable) (
                        unpressedStateLayers.getDrawable(2));
                // The mic layer (index 2) first grows to 1.15 in 37 ms, then the end listener
                // chains a 112 ms shrink from 1.15 to 0. Completion is reported only after the
                // second animator ends, about 149 ms in total, leaving the icon at scale 0.
                final ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(iconLayer, "scale", 1f, 1.15f);
                iconAnimator.setDuration(37);
                iconAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // These animators add themselves to the set when they start and remove
                        // themselves when they end.
                        activeAnimators.add(iconAnimator);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(iconAnimator);
                        final ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(iconLayer, "scale", 1.15f, 0f);
                        iconAnimator.setDuration(112);
                        iconAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                activeAnimators.add(iconAnimator);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                activeAnimators.remove(iconAnimator);
                                listener.onExitTransitionComplete();
                            }
                        });
                        iconAnimator.start();
                    }
                });
                iconAnimator.start();
            } else {
                listener.onExitTransitionComplete();
            }
        }
    }

    private static class IdleStateEnterTransition implements StateEnterTransition {

        @Override
        public void onEnter(State oldState, final SearchButtonView searchButtonView,
                            final Set<Animator> activeAnimators) {
            if (oldState == null || oldState == State.IDLE) {
                // Ignore the transitions for the first time.
                return;
            }
            // The foreground layer (index 1) spins 720 degrees while shrinking to 0 and growing
            // back, both over 600 ms with deceleration; ObjectAnimator reaches
            // SimpleAdjustableDrawable's setRotation and setScale by property name.
            final LayerDrawable unpressedStateLayers = searchButtonView.idleDrawableContainer.unpressedLayers;
            Drawable foregroundLayer = unpressedStateLayers.getDrawable(1);
            final ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(foregroundLayer, "rotation", 0f, 720f);
            rotationAnimator.setDuration(600);
            rotationAnimator.setInterpolator(new DecelerateInterpolator());
            rotationAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    activeAnimators.add(rotationAnimator);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    activeAnimators.remove(rotationAnimator);
                }
            });
            rotationAnimator.start();

            final ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(foregroundLayer, "scale", 1f, 0f, 1f);
            scaleAnimator.setDuration(600);
            scaleAnimator.setInterpolator(new DecelerateInterpolator());
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    activeAnimators.add(scaleAnimator);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    activeAnimators.remove(scaleAnimator);
                }
            });
            scaleAnimator.start();

            // The mic icon may have been left at scale 0 by the idle exit, and it is forced to 0
            // here for every path. It then grows back with overshoot for 150 ms after a 450 ms
            // delay, finishing at 600 ms together with the foreground layer.
            final SimpleAdjustableDrawable animateableIconLayer = (SimpleAdjustableDrawable) unpressedStateLayers.getDrawable(2);
            animateableIconLayer.setScale(0.0f);
            final ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(animateableIconLayer, "scale", 0, 1f);
            iconAnimator.setDuration(150);
            iconAnimator.setStartDelay(450);
            iconAnimator.setInterpolator(new OvershootInterpolator(1.15f));
            iconAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    activeAnimators.add(iconAnimator);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    activeAnimators.remove(iconAnimator);
                }
            });
            iconAnimator.start();

            // Restores the view to full size over 200 ms, undoing the 0.652 shrink applied in
            // SEARCHING and LISTENING; a cancel snaps to 1.
            if (oldState == State.SEARCHING || oldState == State.LISTENING) {
                final int idleScale = 1;
                final AnimatorSet scaleAnimators = new AnimatorSet();
                scaleAnimators.playTogether(
                        ObjectAnimator.ofFloat(searchButtonView, "scaleX", idleScale),
                        ObjectAnimator.ofFloat(searchButtonView, "scaleY", idleScale)
                );
                scaleAnimators.setDuration(200);
                scaleAnimators.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(scaleAnimators);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        searchButtonView.setScaleX(idleScale);
                        searchButtonView.setScaleY(idleScale);
                    }
                });
                activeAnimators.add(scaleAnimators);
                scaleAnimators.start();
            }
        }
    }

    /**
     * Wraps a drawable and draws it scaled and rotated about the center of its bounds; bounds are
     * forwarded so the wrapped drawable fills the same rectangle the LayerDrawable assigns.
     */
    private static class SimpleAdjustableDrawable extends Drawable {

        /**
         * newDrawable wraps the same inner drawable again, so a copy starts at scale 1 and
         * rotation 0.
         */
        private static class ConstantState extends Drawable.ConstantState {
            private final Drawable drawable;

            public ConstantState(Drawable drawable) {
                this.drawable = drawable;
            }

            @Override
            public Drawable newDrawable() {
                return new SimpleAdjustableDrawable(drawable);
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        }

        private final SimpleAdjustableDrawable.ConstantState constantState;

        private float rotation = 0f;

        private float scale = 1f;

        public SimpleAdjustableDrawable(Drawable drawable) {
            constantState = new SimpleAdjustableDrawable.ConstantState(drawable);
        }

        @Override
        public void draw(Canvas canvas) {
            // save and restoreToCount confine the scale and rotation to this layer, so the other
            // layers of the LayerDrawable draw untransformed.
            int saveCount = canvas.save();
            // Example: a 100x100 icon at scale 0.5 is drawn 50x50 around its own center, which
            // stays at the same point.
            canvas.scale(scale, scale,
                    constantState.drawable.getBounds().centerX(), constantState.drawable.getBounds().centerY());
            canvas.rotate(rotation,
                    constantState.drawable.getBounds().centerX(), constantState.drawable.getBounds().centerY());
            constantState.drawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            constantState.drawable.setBounds(left, top, right, bottom);
        }

        @Override
        public void setBounds(Rect bounds) {
            super.setBounds(bounds);
            constantState.drawable.setBounds(bounds);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and color filter go straight to the inner drawable; rotation and scale are
            // applied only at draw time.
            constantState.drawable.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            constantState.drawable.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return constantState.drawable.getOpacity();
        }

        @Override
        public SimpleAdjustableDrawable.ConstantState getConstantState() {
            return constantState;
        }

        /**
         * Property setters used by ObjectAnimator; invalidateSelf asks the drawable's callback,
         * here the containing LayerDrawable and the view, to redraw so each animation frame shows.
         */
        public void setRotation(float rotation) {
            this.rotation = rotation;
            invalidateSelf();
        }

        public void setScale(float scale) {
            this.scale = scale;
            invalidateSelf();
        }
    }
}
