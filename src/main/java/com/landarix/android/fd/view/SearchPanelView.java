/*
 * Combines a SearchButtonView with a SearchPulseView anchored to it and drives both from a single
 * panel state. changeState looks up the transition for the target state in a static map and runs
 * it with the previous state. Each transition sets the button's own state and, when LISTENING is
 * entered or left, fades the pulse view in or out. The panel state is recorded only after the
 * transition has run, and setVolume forwards levels to the pulse view.
 */
package com.landarix.android.fd.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.landarix.android.voicesdk.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * A panel like view that can change state between IDLE, LISTENING, and SEARCHING
 * state.
 */
public class SearchPanelView extends FrameLayout {

    private static final String LOG_TAG = SearchPanelView.class.getSimpleName();
    private static final boolean LOG_DEBUG = false;

    public enum State {
        IDLE, LISTENING, SEARCHING
    }

    /**
     * Receives the state being left; with animate false the fades take zero time.
     */
    private interface Transition {
        void runTransition(State from, SearchPanelView view, boolean animate);
    }

    /**
     * Keyed by target state, with an entry for all three states, so a lookup by any non-null state
     * finds a transition.
     */
    private static final Map<State, Transition> transitions;

    static {
        transitions = new EnumMap<State, Transition>(State.class);
        transitions.put(State.IDLE, new Transition() {
            @Override
            public void runTransition(State from, SearchPanelView view, boolean animate) {
                // Only leaving LISTENING has a pulse view to fade out; coming from SEARCHING, only
                // the button is returned to idle.
                if (from == State.LISTENING) {
                    view.setSearchingClickableState();
                    view.stopListening(animate);
                }
                // Together with the two clickable-state helpers, this leaves the button clickable
                // in every state.
                view.searchButton.setClickable(true);

                view.getSearchButton().setCurrentState(SearchButtonView.State.IDLE);
            }
        });
        transitions.put(State.LISTENING, new Transition() {
            @Override
            public void runTransition(State from, SearchPanelView view, boolean animate) {
                // Fades the pulse view in, whatever the previous state.
                view.setListeningClickableState();
                view.startListening(animate);
                view.getSearchButton().setCurrentState(SearchButtonView.State.LISTENING);
            }
        });
        transitions.put(State.SEARCHING, new Transition() {
            @Override
            public void runTransition(State from, SearchPanelView view, boolean animate) {
                if (from == State.IDLE) {
                    // Nothing to stop when coming from idle.
                } else if (from == State.LISTENING) {
                    // Leaving LISTENING fades out the pulse view while the button switches to its
                    // searching look.
                    view.setSearchingClickableState();
                    view.stopListening(animate);
                }
                view.getSearchButton().setCurrentState(SearchButtonView.State.SEARCHING);
            }
        });
    }

    private static final int FADE_DURATION = 250;
    private SearchButtonView searchButton;
    private SearchPulseView searchView;
    private Animator searchViewEnterAnim;
    private Animator searchViewExitAnim;
    private State currentState = null;

    public SearchPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public SearchPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public SearchPanelView(Context context) {
        super(context);
        initialize(context, null);
    }

    private void initialize(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.houndify_view_search_panel, this);

        searchButton = findViewById(R.id.search_button);
        searchView = findViewById(R.id.pulse_view);
        searchView.setAnchorView(searchButton);

        // The default assumed state.
        currentState = State.IDLE;
    }

    public void setSearchButtonClickListener(OnClickListener clickListener) {
        searchButton.setRegularOnClickListener(clickListener);
    }

    public State getState() {
        return currentState;
    }

    /**
     * A no-op when the state is unchanged, so no transition ever runs from a state to itself;
     * currentState is updated only after the transition has been handed the old value.
     */
    public void changeState(State newState, boolean animate) {
        final State oldState = currentState;
        if (oldState == newState) {
            return;
        }
        transitions.get(newState).runTransition(oldState, this, animate);
        currentState = newState;
    }

    public void setVolume(int value) {
        searchView.setVolume(value);
    }

    private void startListening(boolean animate) {
        // If already animating, stop it.
        if (searchViewExitAnim != null && searchViewExitAnim.isRunning()) {
            // end() jumps the fade-out to its final value and fires its end listener, which hides
            // and stops the pulse view; doing this before the calls below keeps that listener from
            // undoing them.
            searchViewExitAnim.end();
        }

        //  Enable the search view so we can show the animation
        searchView.setVisibility(VISIBLE);

        // Tell search view to start its animations
        searchView.start();

        // With animate false, the alpha jumps from 0 to 1 at once.
        int duration = animate ? FADE_DURATION : 0;
        searchView.setVisibility(View.VISIBLE);
        searchViewEnterAnim = ObjectAnimator.ofFloat(searchView, View.ALPHA, 0.0F, 1.0F);
        searchViewEnterAnim.setDuration(duration);
        searchViewEnterAnim.start();
    }

    private void stopListening(boolean animate) {
        // If already animating, stop it.
        if (searchViewEnterAnim != null && searchViewEnterAnim.isRunning()) {
            // Ending the fade-in first keeps it from raising the alpha while the fade-out lowers
            // it.
            searchViewEnterAnim.end();
        }
        // Set the volume to 0.
        searchView.setVolume(0);
        // fade out animation
        int duration = animate ? FADE_DURATION : 0;
        searchViewExitAnim = ObjectAnimator.ofFloat(searchView, View.ALPHA, 1.0F, 0.0F);
        searchViewExitAnim.setDuration(duration);
        // Hides and stops the pulse view only once the fade has finished, including when
        // startListening ends it early.
        searchViewExitAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                searchView.setVisibility(View.INVISIBLE);
                searchView.stop();
            }
        });
        searchViewExitAnim.start();
    }

    /**
     * Both helpers only set the button clickable; the panel never disables it.
     */
    private void setListeningClickableState() {
        searchButton.setClickable(true);
    }

    private void setSearchingClickableState() {
        searchButton.setClickable(true);
    }

    public SearchButtonView getSearchButton() {
        return searchButton;
    }

    public SearchPulseView getSearchPulseView() {
        return searchView;
    }
}
