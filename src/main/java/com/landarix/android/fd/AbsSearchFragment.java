package com.landarix.android.fd;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.sdk.VoiceSearchListener;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;

/**
 * All conversation is happening here
 * Current state of server/user interaction is in VoiceSearch object
 */
abstract class AbsSearchFragment extends Fragment {
    private Listener listener;
    private VoiceSearch voiceSearch;
    private Context appContext;

    private String lastPartialTranscript = null;
    // allows us to buffer a HoundSearchResult if we receive a response while the fragment is not yet visible
    private HoundSearchResult pendingResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the VoiceSearch and its listener outlive configuration changes. The rebuilt
        // view is synced to the search state in onStart.
        setRetainInstance(true);

        final Houndify houndify = Houndify.get(getActivity());

        VoiceSearch.Builder builder = new VoiceSearch.Builder();
        builder.setRequestInfo(houndify.getRequestInfo());
        builder.setAudioSource(houndify.getAudioInputStream());
        builder.setClientId(houndify.getClientId());
        builder.setClientKey(houndify.getClientKey());

        if (houndify.getVoiceSearchBuilderInterceptor() != null) {
            houndify.getVoiceSearchBuilderInterceptor().intercept(builder);
        }
        // The listener is set after the interceptor runs, so the interceptor cannot replace this
        // fragment's listener.
        builder.setListener(voiceListener);

        voiceSearch = builder.build();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();

        if (activity instanceof Listener) {
            listener = (Listener) activity;
        } else {
            // The host activity must implement Listener, or attaching fails.
            throw new ClassCastException("Host activities must be a listener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A result buffered while there was no view is handed over once, then cleared. Otherwise
        // the fresh views are synced to the current search state.
        if (pendingResult != null) {
            listener.onResult(pendingResult);
            pendingResult = null;
        } else {
            updateUiState(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (voiceSearch != null) {
            voiceSearch.abort();
        }
        voiceSearch = null;
        appContext = null;
    }

    /***
     * Restores the state of the UI according to the state of the actual VoiceSearch object
     */
    private void updateUiState(boolean isRestoring) {
        // Subclass callbacks work on views, so nothing runs until a view exists. onStart catches
        // up later.
        if (getView() == null) return;

        // Replays the last partial transcript first, so a recreated view shows text received while
        // it was gone.
        onPartialTranscriptUpdate(lastPartialTranscript);

        // After a result the VoiceSearch is gone, so the views show the ended search.
        if (voiceSearch == null) {
            onSearchEnd(isRestoring);
            return;
        }
        switch (voiceSearch.getState()) {
            case STATE_STARTED:
                onSearchStart(isRestoring);
                break;
            case STATE_SEARCHING:
                onSearchSearching(isRestoring);
                break;
            case STATE_INIT:
            case STATE_ERROR:
            case STATE_ABORTED:
            case STATE_FINISHED:
                onSearchEnd(isRestoring);
                break;
            default:
                throw new IllegalStateException("This should never happen!");
        }
    }

    /***
     * Kicks off the voice search
     */
    public void startSearch() {
        // The start sound plays even when there is no VoiceSearch left to start.
        SoundManager.getInstance(appContext).playStart();
        if (voiceSearch != null) {
            voiceSearch.start();
            updateUiState(false);
        }
    }

    public void abortSearch() {
        if (voiceSearch != null) {
            voiceSearch.abort();
        }
    }

    // ====================================================================================================
    // Inner implementation details below
    // ====================================================================================================

    protected boolean isActive() {
        // Turns false once a result is delivered or the fragment is destroyed. Each VoiceSearch
        // serves a single search.
        return voiceSearch != null;
    }

    // General purpose control handler to any subclasses that need to do stuff dealing with the audio
    private final Controls controls = new Controls() {
        @Override
        public void stopRecording() {
            voiceSearch.stopRecording();
        }

        @Override
        public int getCurrentVolume() {
            return voiceSearch.getCurrentVolume();
        }
    };

    protected Controls getControls() {
        return controls;
    }

    private void deliverResult(HoundSearchResult result) {
        // Dropping the reference ends this fragment's search. Later startSearch calls do nothing.
        voiceSearch = null;

        // With no view or a finishing activity, the result waits in pendingResult for onStart.
        // Only the latest one is kept.
        if (getView() == null || getActivity().isFinishing()) {
            pendingResult = result;
        } else {
            listener.onResult(result);
        }
    }

    // callbacks from subclass to say in what ways to show that we are in the given state.
    protected abstract void onSearchStart(boolean isRestoring);
    protected abstract void onSearchSearching(boolean isRestoring);
    protected abstract void onPartialTranscriptUpdate(String partialTranscript);
    protected abstract void onSearchEnd(boolean isRestoring);

    // This is how we stay up to date with the search and make call backs
    private final VoiceSearchListener voiceListener = new VoiceSearchListener() {
        @Override
        public void onTranscriptionUpdate(PartialTranscript transcript) {
            // Stored even without a view so updateUiState can replay it.
            lastPartialTranscript = transcript.getPartialTranscript();
            if (getView() != null) {
                onPartialTranscriptUpdate(lastPartialTranscript);
            }
        }

        @Override
        public void onResponse(HoundResponse response, VoiceSearchInfo info) {
            // Runs before deliverResult, so the views show the finished search's state.
            updateUiState(false);
            deliverResult(HoundSearchResult.createSuccess(response, info));
        }

        @Override
        public void onError(Exception ex, VoiceSearchInfo info) {
            updateUiState(false);
            // The info must be non-null here, since the error type is read from it.
            deliverResult(HoundSearchResult.createError(ex, info.getErrorType(), info));
        }

        @Override
        public void onRecordingStopped() {
            SoundManager.getInstance(appContext).playStop();
            updateUiState(false);
        }

        @Override
        public void onAbort(VoiceSearchInfo info) {
            updateUiState(false);
            deliverResult(HoundSearchResult.createAborted());
        }
    };


    /**
     * Receives the result of a search
     */
    public interface Listener {
        void onResult(HoundSearchResult result);
    }

    public interface Controls {
        void stopRecording();
        int getCurrentVolume();
    }
}
