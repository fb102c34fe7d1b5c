/*
 * Drives the on-screen voice search: a search panel button, a text area that switches between a
 * status text and a live transcript, and an abort button. The base class calls onSearchStart,
 * onSearchSearching, onPartialTranscriptUpdate and onSearchEnd, and these move the panel between
 * LISTENING, SEARCHING and IDLE and pick which text area child is shown. While listening, a
 * runnable on the fragment's handler reads the current volume and feeds the panel meter,
 * rescheduling itself until the search is no longer active or a later state or teardown removes
 * it. A panel tap starts, stops recording or aborts depending on the panel's current state. View
 * references are dropped in onDestroyView and the state is replayed by the base class when the
 * view returns.
 */
package com.landarix.android.fd;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextSwitcher;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.landarix.android.fd.view.ScrollingTranscriptionView;
import com.landarix.android.fd.view.SearchPanelView;
import com.landarix.android.voicesdk.R;
import com.landarix.java.utils.Strings;

/***
 * Animates the search process and kicks off the search
 */
public class FancySearchFragment extends AbsSearchFragment {
    /**
     * Delay in milliseconds between volume reads; at 5 ms the meter gets up to about 200 readings
     * a second.
     */
    private static final int POLL_VOLUME_INTERVAL = 5; // 5ms
    /**
     * Minimum time in milliseconds the search must have been in SEARCHING before a panel tap
     * aborts it.
     */
    private static final int SEARCH_CANCEL_DELAY = 500;

    private ColorDrawable overlay;
    private View overlayView;
    private SearchPanelView searchPanelView;
    private ViewAnimator textAreaView;
    private View abortButtonView;
    private TextSwitcher statusTextViewSwitcher;
    /**
     * Child positions inside textAreaView, looked up once per created view and passed to
     * checkedViewAnimatorSwitch.
     */
    private int statusTextSwitcherIdx;
    private ScrollingTranscriptionView liveTranscriptTextView;
    private int liveTranscriptTextViewIdx;
    private int textAreaAnimTranslate;
    /**
     * Uptime at which SEARCHING began, compared against SEARCH_CANCEL_DELAY in the panel click
     * handler; onSearchStart resets it to 0.
     */
    private long voiceSearchListeningTimestamp = 0;

    /**
     * Bound to the thread that constructs the fragment, so the volume poller runs there and may
     * touch views.
     */
    private final Handler handler = new Handler();

    public static FancySearchFragment newInstance() {
        return new FancySearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pixel offset for the text area entry animation, which starts three quarters of this
        // distance below its resting place.
        textAreaAnimTranslate = getResources().getDimensionPixelSize(R.dimen.houndify_search_status_text_translate);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.houndify_fragment_search_styled, container, false);
        overlayView = view;

        // initialize the overlay
        overlay = new ColorDrawable(Color.BLACK);
        overlay.setAlpha(0);
        overlayView.setBackgroundDrawable(overlay);

        // grab references to the text area stuff
        textAreaView = view.findViewById(R.id.search_text_area);
        abortButtonView = view.findViewById(R.id.iv_abort_search);
        liveTranscriptTextView = view.findViewById(R.id.tv_live_transcription);
        // Indexes are looked up once, right after the views are found.
        liveTranscriptTextViewIdx = textAreaView.indexOfChild(liveTranscriptTextView);

        statusTextViewSwitcher = view.findViewById(R.id.tv_search_status);
        statusTextSwitcherIdx = textAreaView.indexOfChild(statusTextViewSwitcher);
        statusTextViewSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return inflater.inflate(R.layout.houndify_view_search_status_text, statusTextViewSwitcher, false);
            }
        });

        // grab the reference to the search panel and initialize it
        searchPanelView = view.findViewById(R.id.search_panel);
        searchPanelView.setSearchButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button means different things per panel state: IDLE starts a search,
                // LISTENING ends recording early, SEARCHING aborts but only after the delay check
                // below.
                switch (searchPanelView.getState()) {
                    case IDLE:
                        startSearch();
                        break;
                    case LISTENING:
                        getControls().stopRecording();
                        break;
                    case SEARCHING:
                        // ignore abort taps that come too soon after searching started
                        if (SystemClock.uptimeMillis() - voiceSearchListeningTimestamp > SEARCH_CANCEL_DELAY) {
                            abortSearch();
                        }
                        break;
                }
            }
        });

        // abort button
        abortButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abortSearch();
            }
        });

        // Only a fresh creation forces IDLE, without animation; otherwise the panel state comes
        // from the base class replay in onStart.
        if (savedInstanceState == null) {
            searchPanelView.changeState(SearchPanelView.State.IDLE, false);
        }

        // finally, set the click handler on the whole root view in case they press anywhere we wanna bail
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abortSearch();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // cleanup
        handler.removeCallbacks(pollVolumeRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        handler.removeCallbacks(pollVolumeRunnable);

        // Dropped so the fragment holds no views between onDestroyView and a new onCreateView; the
        // base class skips UI callbacks while getView() is null.
        searchPanelView = null;
        overlay = null;
        textAreaView = null;
        abortButtonView = null;
        statusTextViewSwitcher = null;
        liveTranscriptTextView = null;
    }

    // for the volume poller on the sound meter
    private final Runnable pollVolumeRunnable = new Runnable() {

        @Override
        public void run() {
            // Stops the polling chain once the base class has no VoiceSearch, which is after a
            // result or on destroy; otherwise it reschedules itself.
            if (!isActive()) return;
            searchPanelView.setVolume(getControls().getCurrentVolume());
            handler.postDelayed(pollVolumeRunnable, POLL_VOLUME_INTERVAL);
        }
    };

    private void checkedViewAnimatorSwitch(ViewAnimator viewAnimator, int idx) {
        // Switching only when the child differs keeps the in-animation from replaying on a child
        // already shown.
        if (viewAnimator.getDisplayedChild() != idx) {
            viewAnimator.setDisplayedChild(idx);
        }
    }

    @Override
    protected void onSearchStart(boolean isRestoring) {
        statusTextViewSwitcher.reset();
        // Restored states snap to LISTENING without animation; only a live start animates.
        searchPanelView.changeState(SearchPanelView.State.LISTENING, !isRestoring);

        Animation in = textAreaView.getInAnimation();
        textAreaView.setInAnimation(null);
        textAreaView.setInAnimation(in);

        statusTextViewSwitcher.setText(getString(R.string.houndify_search_speak_now));
        checkedViewAnimatorSwitch(textAreaView, statusTextSwitcherIdx);
        voiceSearchListeningTimestamp = 0;

        liveTranscriptTextView.setText(null);


        searchPanelView.changeState(SearchPanelView.State.LISTENING, !isRestoring);
        // Starts the volume polling chain; onSearchSearching and onSearchEnd remove it.
        handler.post(pollVolumeRunnable);
        if (!isRestoring) {
            runWidgetEntryAnimations();
        }
    }

    @Override
    protected void onSearchSearching(boolean isRestoring) {
        handler.removeCallbacks(pollVolumeRunnable);
        searchPanelView.changeState(SearchPanelView.State.SEARCHING, !isRestoring);
        // Keeps the live transcript on screen if it is already shown; otherwise the status text is
        // shown with the recognizing message.
        if (textAreaView.getDisplayedChild() != liveTranscriptTextViewIdx) {
            checkedViewAnimatorSwitch(textAreaView, statusTextSwitcherIdx);
        }
        statusTextViewSwitcher.setText(getString(R.string.houndify_search_recognizing));
        // Marks the start of SEARCHING so early taps can be ignored by the panel click handler.
        voiceSearchListeningTimestamp = SystemClock.uptimeMillis();
    }

    @Override
    protected void onPartialTranscriptUpdate(String transcript) {
        // A null or empty transcript leaves the shown child as it is but still clears the
        // transcript text.
        if (!Strings.isNullOrEmpty(transcript)) {
            checkedViewAnimatorSwitch(textAreaView, liveTranscriptTextViewIdx);
        }
        liveTranscriptTextView.setText(transcript);
    }

    @Override
    protected void onSearchEnd(boolean isRestoring) {
        handler.removeCallbacks(pollVolumeRunnable);

        // Returns the panel to IDLE with animation even when restoring.
        searchPanelView.changeState(SearchPanelView.State.IDLE, true);
    }

    private void runWidgetEntryAnimations() {
        final int delay = 200;
        final int duration = 100;

        abortButtonView.setAlpha(0);
        ViewPropertyAnimator anim = abortButtonView.animate()
                .alpha(1)
                .setStartDelay(delay)
                .setDuration(duration);
        anim.start();

        textAreaView.setAlpha(0);
        // Example: with a 40 px dimension the text area starts 30 px lower and slides up to 0
        // while fading in.
        textAreaView.setTranslationY(textAreaAnimTranslate * 3.0f / 4.0f);
        anim = textAreaView.animate()
                .translationY(0)
                .alpha(1)
                .setStartDelay(delay)
                .setDuration(duration)
                .setInterpolator(new DecelerateInterpolator());
        anim.start();

    }
}
