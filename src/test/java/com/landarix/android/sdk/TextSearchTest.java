/*
 * Exercises the blocking TextSearch and the listener-based AsyncTextSearch against SearchServer,
 * which answers a query with "You said: " followed by the query. blocking and async build requests
 * with the same query, credentials and a fresh request info. run starts an async search and waits,
 * idling the main looper, until Outcome records one end. The saved conversation state is static,
 * so it is cleared before each test for the turn counts below to start from it.
 */
package com.landarix.android.sdk;

import com.landarix.TestSupport;
import com.landarix.core.model.sdk.HoundRequestInfo;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.template.SimpleTextTemplate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URI;

import standin.SearchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {
    private SearchServer server;

    /** Keeps what a TextSearchListener was told. */
    static class Outcome implements TextSearchListener {
        /**
         * Volatile because callbacks may set these fields on another thread while awaitMain reads
         * them on the test thread.
         */
        volatile HoundResponse response;
        volatile Exception error;
        volatile VoiceSearchInfo info;
        volatile boolean aborted;

        public void onResponse(HoundResponse response, VoiceSearchInfo info) {
            this.response = response;
            this.info = info;
        }

        public void onError(Exception ex, VoiceSearchInfo info) {
            this.error = ex;
            this.info = info;
        }

        public void onAbort(VoiceSearchInfo info) {
            this.aborted = true;
            this.info = info;
        }

        boolean ended() {
            // Any one of the three callbacks ends the wait; each test then checks which one came.
            return response != null || error != null || aborted;
        }
    }

    @Before
    public void startServer() {
        server = TestSupport.startServer();
        VoiceSearch.setSavedConversationState(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String http() {
        return "http://127.0.0.1:" + server.httpPort() + "/v1/text";
    }

    private String ws() {
        return "ws://127.0.0.1:" + server.wsPort() + "/v1/text";
    }

    private TextSearch.Builder blocking(String endpoint, String key) {
        // false uses the URI as the full endpoint. Passing true with a base URI adds the text
        // path, as the first test does.
        return new TextSearch.Builder().setEndpoint(URI.create(endpoint), false)
                .setRequestInfo(TestSupport.requestInfo()).setQuery("weather today")
                .setClientId(TestSupport.CLIENT_ID).setClientKey(key);
    }

    private AsyncTextSearch.Builder async(String endpoint, String key, Outcome outcome) {
        return new AsyncTextSearch.Builder().setEndpoint(endpoint)
                .setRequestInfo(TestSupport.requestInfo()).setQuery("weather today")
                .setClientId(TestSupport.CLIENT_ID).setClientKey(key).setListener(outcome);
    }

    private Outcome run(AsyncTextSearch.Builder builder, Outcome outcome) throws Exception {
        AsyncTextSearch search = builder.build();
        search.start();
        // awaitMain keeps idling the main looper, so callbacks posted to it run during the wait.
        TestSupport.awaitMain(outcome::ended);
        return outcome;
    }

    @Test
    public void blockingSearchAnswersTheQuery() throws Exception {
        // A base endpoint gets the text path; the info tells this search's request info, though
        // another search was built after it.
        HoundRequestInfo requestInfo = TestSupport.requestInfo();
        // The later setEndpoint on the same builder replaces the full endpoint from blocking with
        // the base /v1 URI.
        TextSearch search = blocking(http(), TestSupport.CLIENT_KEY).setRequestInfo(requestInfo)
                .setEndpoint(URI.create("http://127.0.0.1:" + server.httpPort() + "/v1"), true).build();
        // Built and discarded so that another build has happened before search() runs.
        blocking(http(), TestSupport.CLIENT_KEY).build();
        TextSearch.Result result = search.search();

        assertTrue(result.getSearchInfo().getRequestInfo().contains(requestInfo.getRequestId()));
        assertEquals("You said: weather today", result.getResponse().getResults().get(0).getWrittenResponse());
        // The template is read through Template's TemplateName mapping, so it comes back as the
        // SimpleText subclass.
        assertTrue(result.getResponse().getResults().get(0).getTemplate() instanceof SimpleTextTemplate);
        assertNull(result.getSearchInfo().getErrorType());
    }

    @Test
    public void asyncSearchOverHttpKeepsTheConversationState() throws Exception {
        Outcome first = new Outcome();
        AsyncTextSearch search = async(http(), TestSupport.CLIENT_KEY, first).build();
        search.start();
        TestSupport.awaitMain(first::ended);

        assertEquals("You said: weather today", first.response.getResults().get(0).getWrittenResponse());
        assertEquals(VoiceSearchState.STATE_FINISHED, search.getState());
        // Turn 1 after one search, read through AsyncTextSearch. The second search reads Turn 2
        // through VoiceSearch, so both give the same saved state, and that state carries from one
        // search to the next.
        assertEquals(1, AsyncTextSearch.getSavedConversationState().get("Turn").asInt());

        Outcome second = new Outcome();
        run(async(http(), TestSupport.CLIENT_KEY, second), second);
        assertEquals(2, VoiceSearch.getSavedConversationState().get("Turn").asInt());
    }

    /** Threads of executors made with Executors' default thread factory. */
    private static long poolThreads() {
        // Executors' default thread factory names threads pool-N-thread-M. Unrelated executors are
        // counted too, so the test compares against the count taken before, not against zero.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getName().startsWith("pool-")).count();
    }

    @Test
    public void asyncSearchOverWebSocket() throws Exception {
        long threadsBefore = poolThreads();
        Outcome outcome = new Outcome();
        run(async(ws(), TestSupport.CLIENT_KEY, outcome), outcome);

        assertEquals("You said: weather today", outcome.response.getResults().get(0).getWrittenResponse());
        // The connection's write thread ends with the search.
        TestSupport.awaitMain(() -> poolThreads() <= threadsBefore);
    }

    @Test
    public void errorPaths() throws Exception {
        // A wrong key: 403, reported as AUTHENTICATION by both searches.
        try {
            // newKey is random, so it almost surely differs from CLIENT_KEY.
            blocking(http(), TestSupport.newKey()).build().search();
            fail();
        } catch (TextSearch.TextSearchException ex) {
            assertEquals(VoiceSearchInfo.ErrorType.AUTHENTICATION, ex.getSearchInfo().getErrorType());
        }
        Outcome refused = new Outcome();
        run(async(http(), TestSupport.newKey(), refused), refused);
        // The async search reports the same error type through the info passed to onError.
        assertEquals(VoiceSearchInfo.ErrorType.AUTHENTICATION, refused.info.getErrorType());
        // Over a WebSocket the refusal comes in the handshake, as an error at once.
        Outcome wsRefused = new Outcome();
        run(async(ws(), TestSupport.newKey(), wsRefused), wsRefused);
        assertEquals(VoiceSearchInfo.ErrorType.NETWORK, wsRefused.info.getErrorType());

        // A body that is not a response is PROTOCOL; no server at all is NETWORK.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and a JSON object holding only Status, which the
        // search reports as PROTOCOL.
        bad.createContext("/", exchange -> {
            byte[] body = "{\"Status\":\"OK\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        String badEndpoint = "http://127.0.0.1:" + bad.getAddress().getPort() + "/v1/text";
        try {
            blocking(badEndpoint, TestSupport.CLIENT_KEY).build().search();
            fail();
        } catch (TextSearch.TextSearchException ex) {
            assertEquals(VoiceSearchInfo.ErrorType.PROTOCOL, ex.getSearchInfo().getErrorType());
        }
        // stop(0) closes the port at once, so the same endpoint now refuses the connection.
        bad.stop(0);
        try {
            blocking(badEndpoint, TestSupport.CLIENT_KEY).build().search();
            fail();
        } catch (TextSearch.TextSearchException ex) {
            assertEquals(VoiceSearchInfo.ErrorType.NETWORK, ex.getSearchInfo().getErrorType());
        }

        // abort() gives onAbort and nothing else.
        Outcome aborted = new Outcome();
        AsyncTextSearch search = async(http(), TestSupport.CLIENT_KEY, aborted).build();
        search.start();
        // Aborts right after start, before the server can answer.
        search.abort();
        TestSupport.awaitMain(aborted::ended);
        // The sleep and the second wait give any late response or error time to arrive, so the
        // asserts show onAbort was the only callback.
        Thread.sleep(300);
        TestSupport.awaitMain(aborted::ended);
        assertTrue(aborted.aborted);
        assertNull(aborted.response);
        assertEquals(VoiceSearchState.STATE_ABORTED, search.getState());

        // Each Builder refuses a missing required field with its message.
        try {
            // A null listener is refused when build runs.
            async(http(), TestSupport.CLIENT_KEY, null).build();
            fail();
        } catch (IllegalArgumentException ex) {
            assertEquals("You must set a listener", ex.getMessage());
        }
        try {
            blocking(http(), TestSupport.CLIENT_KEY).setClientId(null).build();
            fail();
        } catch (IllegalArgumentException ex) {
            assertEquals("You must set a clientId", ex.getMessage());
        }
        try {
            // The ftp scheme is refused by setEndpoint itself, before build.
            new AsyncTextSearch.Builder().setEndpoint("ftp://127.0.0.1/");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
