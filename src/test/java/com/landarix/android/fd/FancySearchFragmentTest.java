/*
 * Drives FancySearchFragment inside a plain Activity against SearchServer, tapping its views and
 * waiting on the main looper for panel states and results. open sets the client ID, key, request
 * info factory, audio and endpoint first, and builds the activity last. Each open builds a new
 * Host, so host, fragment and the result list always refer to the latest search. The audio comes
 * from TestSupport, and an interceptor points voice searches at whatever WebSocket port the test
 * passes in.
 */
package com.landarix.android.fd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.landarix.TestSupport;
import com.landarix.android.fd.view.SearchPanelView;
import com.landarix.android.sdk.VoiceSearchInfo;
import com.landarix.android.voicesdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.io.InputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.SearchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FancySearchFragmentTest {
    private SearchServer server;
    private Host host;
    private FancySearchFragment fragment;

    /** The caller: an Activity that hosts the fragment and keeps its results. */
    public static class Host extends Activity implements FancySearchFragment.Listener {
        final List<HoundSearchResult> results = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment at once, so open can find it by the tag "search" as soon
            // as setup returns.
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, FancySearchFragment.newInstance(), "search").commitNow();
        }

        public void onResult(HoundSearchResult result) {
            results.add(result);
        }
    }

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clears the button color that the color test sets, so it does not carry into later tests
        // through the shared UI config.
        Houndify.get(RuntimeEnvironment.getApplication()).getVoiceSearchUIConfig().setSearchButtonColor(null);
    }

    private void open(String key, int port, InputStream audio) {
        Houndify houndify = Houndify.get(RuntimeEnvironment.getApplication());
        houndify.setClientId(TestSupport.CLIENT_ID);
        houndify.setClientKey(key);
        houndify.setRequestInfoFactory(new DefaultRequestInfoFactory(RuntimeEnvironment.getApplication()));
        houndify.setAudioInputStream(audio);
        // Rewrites every voice search's endpoint to the local port, so a test can aim at the
        // search server or at a socket that never answers.
        houndify.setVoiceSearchBuilderInterceptor(builder -> builder.setEndpoint("ws://127.0.0.1:" + port + "/v1/audio"));
        host = Robolectric.buildActivity(Host.class).setup().get();
        fragment = (FancySearchFragment) host.getFragmentManager().findFragmentByTag("search");
    }

    private SearchPanelView panel() {
        return host.findViewById(R.id.search_panel);
    }

    /** The status line's switcher holds the given text. */
    private boolean status(String text) {
        TextSwitcher status = host.findViewById(R.id.tv_search_status);
        // A TextSwitcher keeps its current and next text in separate child TextViews, so every
        // child is checked. contentEquals compares the CharSequence without turning it into a
        // String.
        for (int i = 0; i < status.getChildCount(); i++) {
            if (text.contentEquals(((TextView) status.getChildAt(i)).getText())) {
                return true;
            }
        }
        return false;
    }

    private void tapSearchButton() {
        host.findViewById(R.id.search_button).performClick();
    }

    @Test
    public void tapToListenThenTapToSearchGivesTheResponse() throws Exception {
        // Because endlessTone never ends, listening goes on until the second tap.
        open(TestSupport.CLIENT_KEY, server.wsPort(), TestSupport.endlessTone());
        assertEquals(SearchPanelView.State.IDLE, panel().getState());

        tapSearchButton();
        assertEquals(SearchPanelView.State.LISTENING, panel().getState());
        assertTrue(status("Speak now"));
        TextView transcript = host.findViewById(R.id.tv_live_transcription);
        // Waits until the live transcription reports audio received, so the search has something
        // to recognize when it is stopped.
        TestSupport.awaitMain(() -> transcript.getText().toString().contains("s of audio"));

        tapSearchButton();
        // The second tap ends listening, and the panel then leaves LISTENING while the server
        // works.
        TestSupport.awaitMain(() -> panel().getState() != SearchPanelView.State.LISTENING);
        assertTrue(status("Recognizing…"));
        TestSupport.awaitMain(() -> !host.results.isEmpty());
        // The server's written response echoes what it heard.
        assertTrue(host.results.get(0).getResponse().getResults().get(0).getWrittenResponse().startsWith("You said: "));
        assertEquals(SearchPanelView.State.IDLE, panel().getState());
    }

    @Test
    public void abortErrorAndFragmentBranches() throws Exception {
        // A server that never answers keeps the search going until it is aborted.
        try (ServerSocket silent = new ServerSocket(0)) {
            open(TestSupport.CLIENT_KEY, silent.getLocalPort(), TestSupport.endlessTone());
            tapSearchButton();
            host.findViewById(R.id.iv_abort_search).performClick();
            TestSupport.awaitMain(() -> !host.results.isEmpty());
            assertTrue(host.results.get(0).isAborted());

            open(TestSupport.CLIENT_KEY, silent.getLocalPort(), TestSupport.endlessTone());
            tapSearchButton();
            // A tap on the fragment's root view aborts just as the abort icon does.
            fragment.getView().performClick();
            TestSupport.awaitMain(() -> !host.results.isEmpty());
            assertTrue(host.results.get(0).isAborted());

            // While searching, a tap right after searching started is ignored; a later one aborts.
            open(TestSupport.CLIENT_KEY, silent.getLocalPort(), TestSupport.endlessTone());
            tapSearchButton();
            tapSearchButton();
            // A tap posted to the main looper runs on the next idle, still inside the ignore
            // window, so the state stays SEARCHING and no result appears.
            new Handler(Looper.getMainLooper()).post(this::tapSearchButton);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SearchPanelView.State.SEARCHING, panel().getState());
            assertTrue(host.results.isEmpty());
            // Advancing the looper clock by 600 ms takes the panel past that window, so the next
            // tap aborts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            tapSearchButton();
            TestSupport.awaitMain(() -> !host.results.isEmpty());
            assertTrue(host.results.get(0).isAborted());
        }

        // A search that fails while listening gives an error result with its type and shows the
        // idle panel, which stays idle on a tap and when the fragment starts again.
        open(TestSupport.newKey(), server.wsPort(), TestSupport.endlessTone());
        tapSearchButton();
        TestSupport.awaitMain(() -> !host.results.isEmpty());
        assertEquals(VoiceSearchInfo.ErrorType.NETWORK, host.results.get(0).getErrorType());
        assertEquals(SearchPanelView.State.IDLE, panel().getState());
        tapSearchButton();
        // Detaching and attaching take the fragment through losing and regaining its view. A size
        // of 1 shows that neither this nor the earlier tap started another search.
        host.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        host.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertEquals(SearchPanelView.State.IDLE, panel().getState());
        assertEquals(1, host.results.size());

        // A result that comes while the fragment has no view waits for its next start.
        open(TestSupport.CLIENT_KEY, server.wsPort(), TestSupport.pcm(1000, 1000));
        tapSearchButton();
        host.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        // isActive turning false means the search finished while the view was gone, and the result
        // was held back from Host.
        TestSupport.awaitMain(() -> !fragment.isActive());
        assertTrue(host.results.isEmpty());
        host.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        // No wait is needed here, because the held result reaches Host during the attach commit.
        assertTrue(host.results.get(0).hasResult());
    }

    @Test
    public void searchButtonColorShowsOnTheSearchingButtonAndThePulse() {
        // Zero-length audio: this test only draws views and starts no search.
        open(TestSupport.CLIENT_KEY, server.wsPort(), TestSupport.pcm(0, 0));
        Houndify.get(host).getVoiceSearchUIConfig().setSearchButtonColor(Color.MAGENTA);
        // A separate panel, created after the color is set, whose drawing alone is checked.
        SearchPanelView panel = new SearchPanelView(host);

        panel.changeState(SearchPanelView.State.SEARCHING, false);
        LayerDrawable searching = (LayerDrawable) panel.getSearchButton().getDrawable();
        // PorterDuffColorFilter equality compares color and mode, so this checks that layer 0 is
        // tinted magenta with SRC_ATOP.
        assertEquals(new PorterDuffColorFilter(Color.MAGENTA, PorterDuff.Mode.SRC_ATOP),
                searching.getDrawable(0).getColorFilter());

        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        panel.getSearchPulseView().draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // ShadowCanvas records every circle drawn. The last one belongs to the pulse, and its
        // paint color must match.
        assertEquals(Color.MAGENTA, drawn.getDrawnCircle(drawn.getCirclePaintHistoryCount() - 1).paint.getColor());
    }
}
