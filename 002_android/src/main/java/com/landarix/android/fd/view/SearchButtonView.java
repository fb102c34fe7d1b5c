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

public class SearchButtonView extends ImageView {

    private static final int MAIN_TRANSITION_DURATION_MS = 300;
    private static final int SEARCHING_ROTATION_DURATION_MS = 500;

    /**
     * A null transition means the change happens at once. LISTENING has no exit transition, so
     * leaving it is immediate.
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

    private State currentState;
    /**
     * This is non-null only between the start of an exit transition and its completion callback.
     */
    private State pendingNextState;
    private Map<State, Drawable> stateDrawables = new HashMap<State, Drawable>();

    private PressableButtonDrawable idleDrawableContainer;
    private PressableButtonDrawable ttsDrawableContainer;

    private Map<State, OnClickListener> stateClickListeners = new HashMap<State, OnClickListener>();
    /**
     * This holds the animators that setCurrentState() cancels before a new transition starts.
     * Listeners add and remove entries from animation callbacks.
     */
    private final Set<Animator> activeAnimators = Collections.synchronizedSet(new HashSet<Animator>());

    public SearchButtonView(Context context) {
        super(context);
        initialize();
    }

    public SearchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SearchButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @TargetApi(21)
    public SearchButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        VoiceSearchUIConfig voiceSearchUIConfig = Houndify.get(getContext())
                .getVoiceSearchUIConfig();

        stateDrawables.put(State.LISTENING, getContext().getResources().getDrawable(
                R.drawable.houndify_btn_search_listening_state));

        Drawable searchBackgroundDrawable = getContext().getResources().getDrawable(
                R.drawable.houndify_btn_search_background);
        // The tint is applied only when the config supplies a colour. SRC_ATOP colours just the
        // drawable's non-transparent pixels.
        if (voiceSearchUIConfig.getSearchButtonColor() != null) {
            searchBackgroundDrawable.setColorFilter(voiceSearchUIConfig.getSearchButtonColor(),
                    PorterDuff.Mode.SRC_ATOP);
        }
        // Layers draw in array order: the tinted background first, then the loader on top.
        LayerDrawable searchingDrawable = new LayerDrawable(new Drawable[] {
                searchBackgroundDrawable,
                getContext().getResources().getDrawable(R.drawable.houndify_btn_search_loader) });
        stateDrawables.put(State.SEARCHING, searchingDrawable);

        idleDrawableContainer = createIdleDrawable(getContext());
        // IDLE shows the pressable StateListDrawable. The container also keeps the unpressed
        // layers so transitions can animate them.
        stateDrawables.put(State.IDLE, idleDrawableContainer.completeDrawable);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInternal();
            }
        });

        // currentState is still null here, so this only runs the LISTENING enter transition, a 100
        // ms shrink to 0.652.
        setCurrentState(State.LISTENING);
    }

    private void onClickInternal() {
        // The listener is looked up for the state at click time. A state with no listener ignores
        // the click.
        OnClickListener clickListenerForState = stateClickListeners.get(currentState);
        if (clickListenerForState != null) {
            clickListenerForState.onClick(this);
        }
    }

    /**
     * Use this to set your own instance of click listeners for the button regardless of state
     * @param clickListener the click listener to set for all button states
     */
    public void setRegularOnClickListener(OnClickListener clickListener) {
        stateClickListeners.put(State.IDLE, clickListener);
        stateClickListeners.put(State.LISTENING, clickListener);
        stateClickListeners.put(State.SEARCHING, clickListener);
    }

    public void setCurrentState(State newState) {
        // Requests for IDLE return here before the queue or the running animators are touched, so
        // the button stays in whatever state it is in.
        if (newState == State.IDLE) // IDLE state is ignored
            return;

        // A non-null pending state means an exit transition is still running. The latest request
        // replaces the queued one, and the completion callback enters whatever is queued when it
        // fires.
        if (pendingNextState != null) {
            currentState = pendingNextState; // skip ahead to the pending state and queue the new one
            pendingNextState = newState;
        } else {
            // cancel animations holding currentState from changing
            Set<Animator> copyOfActiveAnimators = new HashSet<Animator>(activeAnimators);
            for (Animator animator : copyOfActiveAnimators) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
            }

            // currentState is null only on the first call, from initialize(), so the first state
            // is entered without an exit transition.
            if (currentState != null && currentState.hasExitTransition()) {
                pendingNextState = newState;
                currentState.exitTransition.onExit(new StateExitTransitionCompleteListener() {
                    @Override
                    public void onExitTransitionComplete() {
                        // This reads the field rather than newState, so a request queued while the
                        // exit was running wins. The queue is cleared only after the new state has
                        // been entered.
                        enterState(pendingNextState);
                        pendingNextState = null;
                    }
                }, newState, this, activeAnimators);
            } else {
                enterState(newState);
            }
        }
    }

    private void enterState(State newState) {
        // The drawable is swapped before the enter transition runs, so its animations act on the
        // new state's layers. currentState is still the old state here, which is what onEnter
        // receives as oldState, so it must be assigned after.
        setImageDrawable(stateDrawables.get(newState));
        if (newState.hasEnterTransition()) {
            newState.enterTransition.onEnter(currentState, this, activeAnimators);
        }
        currentState = newState;
    }

    private static class PressableButtonDrawable {
        private final StateListDrawable completeDrawable;
        private final LayerDrawable unpressedLayers;

        private PressableButtonDrawable(StateListDrawable completeDrawable, LayerDrawable unpressedLayers) {
            this.completeDrawable = completeDrawable;
            this.unpressedLayers = unpressedLayers;
        }
    }

    /**
     * The layer order is fixed: 0 is the background, 1 and 2 are SimpleAdjustableDrawable. The
     * IDLE transitions fetch layers 1 and 2 by index and cast them, so reordering breaks those
     * casts.
     */
    private static PressableButtonDrawable createIdleDrawable(Context ctx) {
        LayerDrawable unpressedDrawable = new LayerDrawable(new Drawable[] {
                ctx.getResources().getDrawable(R.drawable.houndify_btn_search_bg),
                new SimpleAdjustableDrawable(ctx.getResources().getDrawable(R.drawable.houndify_btn_search_s_default)),
                new SimpleAdjustableDrawable(ctx.getResources().getDrawable(R.drawable.houndify_btn_search_mic)),
        });
        Drawable pressedDrawable = ctx.getResources().getDrawable(R.drawable.houndify_btn_search_pressed);
        StateListDrawable idleDrawable = new StateListDrawable();
        // StateListDrawable picks the first matching entry and the empty set matches everything,
        // so the pressed state must be added first.
        idleDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
        idleDrawable.addState(new int[] {}, unpressedDrawable);
        return new PressableButtonDrawable(idleDrawable, unpressedDrawable);
    }

    private static class SearchingStateEnterTransition implements StateEnterTransition {
        @Override
        public void onEnter(State oldState, final SearchButtonView searchButtonView,
                            final Set<Animator> activeAnimators) {
            // This makes one full turn about the view's centre every 500 ms, repeating forever.
            // The linear interpolator keeps the speed constant.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(SEARCHING_ROTATION_DURATION_MS);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            searchButtonView.startAnimation(rotateAnimation);

            // The view shrinks only when coming from IDLE.
            if (oldState == State.IDLE) {
                final float searchingScale = 0.652f;
                final AnimatorSet scaleAnimators = new AnimatorSet();
                scaleAnimators.playTogether(
                        ObjectAnimator.ofFloat(searchButtonView, "scaleX", searchingScale),
                        ObjectAnimator.ofFloat(searchButtonView, "scaleY", searchingScale));
                scaleAnimators.setDuration(200l);
                scaleAnimators.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.remove(scaleAnimators);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        searchButtonView.setScaleX(searchingScale);
                        searchButtonView.setScaleY(searchingScale);
                    }
                });
                activeAnimators.add(scaleAnimators);
                scaleAnimators.start();
            }
        }
    }

    private static class SearchingStateExitTransition implements StateExitTransition {
        @Override
        public void onExit(StateExitTransitionCompleteListener listener, State newState,
                           SearchButtonView searchButtonView,
                           Set<Animator> activeAnimators) {
            // This detaches the rotation started on enter. The exit completes synchronously, so
            // the next state is entered before onExit returns.
            searchButtonView.setAnimation(null);
            listener.onExitTransitionComplete();
        }
    }

    private static class ListeningStateEnterTransition implements StateEnterTransition {
        @Override
        public void onEnter(State oldState, final SearchButtonView searchButtonView,
                            final Set<Animator> activeAnimators) {
            // This is the same target scale as SEARCHING, so switching between them causes no
            // visible size change.
            final float listeningScale = 0.652f;
            final AnimatorSet scaleAnimators = new AnimatorSet();
            scaleAnimators.playTogether(
                    ObjectAnimator.ofFloat(searchButtonView, "scaleX", listeningScale),
                    ObjectAnimator.ofFloat(searchButtonView, "scaleY", listeningScale));
            scaleAnimators.setDuration(100l);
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
        public void onExit(final StateExitTransitionCompleteListener listener, final State newState,
                           final SearchButtonView searchButtonView,
                           final Set<Animator> activeAnimators) {
            // The mic pops to 1.15 in 37 ms, then shrinks to 0 in 112 ms, about 149 ms in all.
            // Only then does the state change complete. Other target states complete at once.
            if (newState == State.LISTENING) {
                final LayerDrawable unpressedStateLayers;
                unpressedStateLayers = searchButtonView.idleDrawableContainer.unpressedLayers;
                final SimpleAdjustableDrawable iconLayer = (SimpleAdjustableDrawable)unpressedStateLayers.getDrawable(2);
                final ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(iconLayer, "scale", 1f, 1.15f);
                iconAnimator.setDuration(37l);
                iconAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        activeAnimators.add(iconAnimator);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        activeAnimators.add(iconAnimator);
                        // The second phase starts from the first phase's end value, so the pop and
                        // the shrink join without a jump.
                        ObjectAnimator iconAnimator2 = ObjectAnimator.ofFloat(iconLayer, "scale", 1.15f, 0f);
                        iconAnimator2.setDuration(112l);
                        iconAnimator2.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                activeAnimators.add(iconAnimator2);
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                activeAnimators.remove(iconAnimator2);
                                listener.onExitTransitionComplete();
                            }
                        });
                        iconAnimator2.start();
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
            // The animation runs only on arrival from another state. A first entry (null) or IDLE
            // shows the drawable unanimated.
            if (oldState != null && oldState != State.IDLE) {
                // animate in
                final LayerDrawable unpressedLayers = searchButtonView.idleDrawableContainer.unpressedLayers;
                Drawable foregroundLayer = unpressedLayers.getDrawable(1);
                {
                    // ObjectAnimator resolves "rotation" and "scale" to setRotation/setScale on
                    // SimpleAdjustableDrawable by name, so those setters must keep their names.
                    // This gives two full turns in 600 ms, slowing to a stop.
                    ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(foregroundLayer, "rotation", 0, 720f);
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
                }
                {
                    // The scale goes 1 → 0 → 1 over the same 600 ms as the rotation.
                    ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(foregroundLayer, "scale", 1, 0, 1);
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
                }

                Drawable iconLayer = unpressedLayers.getDrawable(2);
                final SimpleAdjustableDrawable animateableIconLayer = (SimpleAdjustableDrawable)iconLayer;
                // Scale is set to 0 before start because of the 450 ms start delay. Otherwise the
                // icon would show at full size until the animator begins. It finishes at 450 + 150
                // = 600 ms, together with the layer-1 animations.
                animateableIconLayer.setScale(0f);
                ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(animateableIconLayer, "scale", 0f, 1f);
                iconAnimator.setDuration(150l);
                iconAnimator.setStartDelay(450l);
                // The overshoot lets the icon grow slightly past 1 before settling at full size.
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

                if (oldState == State.SEARCHING || oldState == State.LISTENING) {
                    int idleScale = 1;
                    // This returns the view from the 0.652 shrink to full size.
                    final float searchingScale = 1.000f;
                    final AnimatorSet scaleAnimators = new AnimatorSet();
                    scaleAnimators.playTogether(
                            ObjectAnimator.ofFloat(searchButtonView, "scaleX", searchingScale),
                            ObjectAnimator.ofFloat(searchButtonView, "scaleY", searchingScale));
                    scaleAnimators.setDuration(200l);
                    scaleAnimators.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            activeAnimators.remove(scaleAnimators);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            searchButtonView.setScaleX(searchingScale);
                            searchButtonView.setScaleY(searchingScale);
                        }
                    });
                    activeAnimators.add(scaleAnimators);
                    scaleAnimators.start();
                }
            }
        }
    }

    /**
     * This wraps a drawable and draws it scaled and rotated about the centre of its bounds. It
     * exists so those two values can be animated as properties.
     */
    private static class SimpleAdjustableDrawable extends Drawable {

        private static class ConstantState extends Drawable.ConstantState {

            private final Drawable drawable;

            public ConstantState(Drawable drawable) {
                this.drawable = drawable;
            }

            @Override
            public Drawable newDrawable() {
                // New instances wrap the same inner drawable, with rotation 0 and scale 1.
                return new SimpleAdjustableDrawable(drawable);
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        }

        private final ConstantState constantState;

        private float rotation = 0;
        private float scale = 1f;

        public SimpleAdjustableDrawable(Drawable drawable) {
            this.constantState = new ConstantState(drawable);
        }

        @Override
        public void draw(Canvas canvas) {
            int saveCount = canvas.save();
            // Both transforms pivot on the wrapped drawable's centre. save/restoreToCount keeps
            // them from leaking into the other layers drawn on the same canvas.
            canvas.scale(scale, scale, constantState.drawable.getBounds().centerX(),
                    constantState.drawable.getBounds().centerY());
            canvas.rotate(rotation, constantState.drawable.getBounds().centerX(),
                    constantState.drawable.getBounds().centerY());
            constantState.drawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            // Bounds are forwarded so the wrapped drawable draws in the same area and its centre
            // is the pivot used in draw().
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
        public ConstantState getConstantState() {
            return constantState;
        }

        public void setRotation(float rotation) {
            this.rotation = rotation;
            // invalidateSelf() asks the host to redraw, so each animator frame becomes visible.
            invalidateSelf();
        }

        public void setScale(float scale) {
            this.scale = scale;
            invalidateSelf();
        }
    }

    private interface StateEnterTransition {
        public void onEnter(State oldState, SearchButtonView searchButtonView,
                            Set<Animator> activeAnimators);
    }

    private interface StateExitTransition {
        public void onExit(StateExitTransitionCompleteListener listener, State newState,
                           SearchButtonView searchButtonView,
                           Set<Animator> activeAnimators);
    }

    private interface StateExitTransitionCompleteListener {
        public void onExitTransitionComplete();
    }

}
