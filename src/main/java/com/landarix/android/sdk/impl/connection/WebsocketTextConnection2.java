/*
 * Opens a WebSocket connection, authenticates with a signed nonce, sends a gzipped request
 * description, and passes the gzipped response back to a single Listener. start() spawns a
 * ConnectThread that enqueues an OkHttp WebSocket call. The callback listener pushes text frames
 * onto a queue, and a single-thread write executor drains that queue during the two-step handshake
 * before it sends the request info. Binary frames are unzipped and parsed, optionally paired with
 * one follow-up frame of extra data. stop() and a 30-second handler timeout both clear the shared
 * running flag, so later error or timeout callbacks are skipped.
 */
package com.landarix.android.sdk.impl.connection;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.VoiceSearch;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.util.PartialTranscriptionLatencyMonitor;
import com.landarix.core.HoundMapper;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.CommandResult;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.java.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link TextConnection} implementation over web sockets
 */
public class WebsocketTextConnection2 implements TextConnection {
    /**
     * Read once when the class loads, so later changes to the debug setting do not affect this
     * connection class.
     */
    private static boolean showDebugLogs = VoiceSearch.isDebug();
    private final String LOG_TAG = "websocket";

    /**
     * Rewrites WebSocket URI schemes to their HTTP counterparts before the URL is handed to the
     * OkHttp request builder.
     */
    private static final Map<String, String> fixedUriSchemeMap;

    private static final String VERSION = "1.0";
    private static final boolean DEBUG = false;

    /**
     * In seconds; used both as the OkHttp connect timeout and, times 1000, as the 30000 ms delay
     * of the overall timeout posted in ConnectThread.run.
     */
    private static final long ABSOLUTE_TIMEOUT = 30;

    private final Uri uri;
    private final String requestInfo;
    private final String accessId;
    private final String accessKey;
    private final String inputLanguageIetfTag;
    private final String inputLanguageEnglishName;
    private final int timeout;
    /**
     * When true, the first binary response is held until a second binary frame arrives to be
     * attached as extra data.
     */
    private boolean waitForExtraData = false;
    private String versionExtension = "";
    private final String query;

    /**
     * Volatile because it is written by start/stop and read from the OkHttp callback thread, the
     * write executor and the timeout handler thread.
     */
    private volatile boolean running = false;
    private Listener listener;

    /**
     * Guards connectThread so that start() and stop() never see a half-created or half-torn-down
     * thread.
     */
    private final Object threadLock = new Object();
    private ConnectThread connectThread;

    /**
     * Dedicated looper thread that only runs the overall timeout; stop() quits its looper, which
     * drops the pending timeout message.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;

    static {
        fixedUriSchemeMap = new HashMap<String, String>();

        //map websocket schemes to http(s)
        fixedUriSchemeMap.put("ws", "http");
        fixedUriSchemeMap.put("wss", "https");
    }

    /**
     * Builds the request-info JSON from the config, adds the keys the response parser depends on
     * (partial transcripts, byte-count prefix, client id), and copies the credentials and options
     * that the handshake needs into fields.
     */
    public WebsocketTextConnection2(VoiceConnectionConfig config) {
        ObjectNode requestInfoJson = HoundMapper.get().writeValueAsNode(config.getRequestInfo());

        //add mandatory stuff
        requestInfoJson.put("PartialTranscriptsDesired", true);
        requestInfoJson.put("ObjectByteCountPrefix", true);
        requestInfoJson.put("ClientID", config.getClientId());

        //add optional stuff
        if (config.getInputLanguageIetfTag() != null) {
            requestInfoJson.put("InputLanguageIETFTag", config.getInputLanguageIetfTag());
        }

        //add optional stuff
        if (config.getInputLanguageEnglishName() != null) {
            requestInfoJson.put("InputLanguageEnglishName", config.getInputLanguageEnglishName());
        }

        // Called after all config keys are set and before the node is serialized at the
        // requestInfo assignment, so whatever it adds is part of the string that is sent.
        RequestInfoExtras.append(requestInfoJson);

        if (showDebugLogs) {
            VoiceConnectionConfig.setRequestInfoString(requestInfoJson.toString());
        }

        // Must be assigned before fixUriScheme runs, because that method appends this value as a
        // query parameter.
        query = config.query;

        //make sure the scheme is correct
        uri = fixUriScheme(config.getEndpoint());

        requestInfo = requestInfoJson.toString();
        accessId = config.getClientId();
        accessKey = config.getClientKey();
        inputLanguageIetfTag = config.getInputLanguageIetfTag();
        inputLanguageEnglishName = config.getInputLanguageEnglishName();
        timeout = config.getReceivingTimeout();
        waitForExtraData = config.isWaitForExtraData();
        versionExtension = config.getVersionExtension();

        //timeout handling
        handlerThread = new HandlerThread("Websocket Timeout");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private Uri fixUriScheme(Uri uri) {

        if (fixedUriSchemeMap.containsKey(uri.getScheme())) {
            uri = uri.buildUpon()
                    .scheme(fixedUriSchemeMap.get(uri.getScheme()))
                    .appendQueryParameter("query", query)
                    .build();
        }
        return uri;
    }

    /**
     * Acceps a single listener.
     *
     * @param listener this connection's listener
     */
    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {

        // Sets running before the thread starts, so callbacks fired by the new thread see the
        // connection as active.
        synchronized (threadLock) {
            Log.d(LOG_TAG, "start()");

            running = true;

            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {

        Log.d(LOG_TAG, "stop()");

        // Cleared first, so error or timeout callbacks racing with this call find running false
        // and skip the listener.
        running = false;
        if (handlerThread.getLooper() != null) {
            handlerThread.getLooper().quit();
        }

        //can be in several states so need to consider all possible state
        synchronized (threadLock) {

            //do we have a connect thread?
            if (connectThread != null) {
                // Ends the write thread. A handshake still waiting on the server is interrupted
                // and closes the socket.
                connectThread.writeExecutor.shutdownNow();
                // Cancelling the call closes its socket, also once the WebSocket is open.
                if (connectThread.call != null) {
                    connectThread.call.cancel();
                }
                connectThread.interrupt();
                connectThread = null;
            }
        }
    }

    /**
     * Produces {"version":"1.0"} plus any extension; for example an extension of "-x" gives a
     * version of "1.0-x".
     */
    private String generateHandshakeStartMessage() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", VERSION + versionExtension);
            return jsonObject.toString();
        } catch (JSONException ex) {
            throw new RuntimeException("This should never happen", ex);
        }
    }

    /**
     * Builds the second handshake message as snake_case JSON, adding the language fields only when
     * the config supplied them.
     */
    private String generateClientResponse(String nonce) throws IOException {
        ClientHandshakeResponse response = new ClientHandshakeResponse();
        response.setAccessId(accessId);

        if (inputLanguageIetfTag != null) {
            response.setInputLanguageIetfTag(inputLanguageIetfTag);
        }

        if (inputLanguageEnglishName != null) {
            response.setInputLanguageEnglishName(inputLanguageEnglishName);
        }

        // The signature is an HMAC of the server's nonce, keyed with the client key, so it changes
        // with every handshake.
        response.setSignature(signMessage(accessKey, nonce));
        return HoundMapper.get().getObjectMapper().writeValueAsString(response);
    }

    private String generateEndOfAudioMessage() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("endOfAudio", true);
            return jsonObject.toString();
        } catch (JSONException ex) {
            throw new RuntimeException("This should never happen", ex);
        }
    }

    /**
     * Parses both handshake replies; a reply missing a field leaves that getter returning null.
     */
    private ServerHandshakeMessage parseServerMessage(String msg) throws IOException {
        return HoundMapper.get().getObjectMapper().readValue(msg, ServerHandshakeMessage.class);
    }

    /**
     * Owns everything for one connection attempt; stop() reaches into its writeExecutor and call
     * fields, so both must be initialized before start() returns the thread to other callers.
     */
    private class ConnectThread extends Thread {
        private static final String SERVER_OK = "ok";
        /**
         * Set once a full response has been delivered, so the socket error caused by closing
         * afterwards is not reported as a connection error.
         */
        private boolean ignoreSocketError = false;


        //one end producers offer to, one end consumers take from
        private final LinkedBlockingDeque<String> stringMessageQueue = new LinkedBlockingDeque<String>();
        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();
        private final PartialTranscriptionLatencyMonitor latencyMonitor = PartialTranscriptionLatencyMonitor.getForSpeexAudio();
        /**
         * A single thread keeps the handshake and the request info in send order, and blocking on
         * the queue here does not hold up the callback thread that fills it.
         */
        private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
        /**
         * Volatile because run() assigns it on this thread while stop() reads it from the caller's
         * thread.
         */
        private volatile WebSocketCall call;

        /**
         * Posts the overall timeout, then enqueues the WebSocket call asynchronously; the thread
         * itself ends right after enqueueing.
         */
        @Override
        public void run() {
            handler.postDelayed(new Runnable() {
                public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT * 1000);

            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(ABSOLUTE_TIMEOUT, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(uri.toString())
                    .build();

            call = WebSocketCall.create(client, request);
            call.enqueue(websocketListener);

            // shutdown() lets the already enqueued call keep running but stops the per-connection
            // client's executor from accepting new work.
            client.dispatcher().executorService().shutdown();

        }

        /**
         * Runs on the write executor: send the version, wait for a challenge with status ok and a
         * nonce, send the signed response, then wait for a second ok; any other status throws
         * IOException.
         */
        private void authenticate(WebSocket webSocket) throws IOException, InterruptedException {
            Log.d(LOG_TAG, "authenticate generateHandshakeStartMessage()");
            webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, generateHandshakeStartMessage()));

            // take() blocks until the callback thread queues a text frame, and throws
            // InterruptedException when stop() calls shutdownNow on the executor.
            ServerHandshakeMessage challenge = parseServerMessage(awaitStringMessage());
            confirmStatusOk(challenge);

            Log.d(LOG_TAG, "authenticate generateClientResponse()");
            webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, generateClientResponse(challenge.getNonce())));

            ServerHandshakeMessage challengeResponse = parseServerMessage(awaitStringMessage());
            confirmStatusOk(challengeResponse);
        }

        /**
         * A null status also fails, since "ok".equals(null) is false; the server's message becomes
         * the exception text passed to the error listener.
         */
        private void confirmStatusOk(ServerHandshakeMessage serverHandshakeMessage) throws IOException {
            if (!SERVER_OK.equals(serverHandshakeMessage.getStatus())) {
                Log.d(LOG_TAG, "confirmStatusOK failed " + serverHandshakeMessage.getMessage());
                throw new IOException("Server returned error ::: " + serverHandshakeMessage.getMessage());
            }
        }

        /**
         * Sent as a binary frame of gzip bytes, after authentication has succeeded.
         */
        private void sendRequestInfo(WebSocket webSocket) throws IOException {
            webSocket.sendMessage(RequestBody.create(WebSocket.BINARY, compressString(requestInfo)));
        }

        private String awaitStringMessage() throws InterruptedException {
            return stringMessageQueue.take();
        }

        private HoundResponse parseHoundResponse(String string) throws ParseException {
            return HoundMapper.get().read(string, HoundResponse.class);
        }

        /**
         * Receives OkHttp's callbacks; the state fields below track whether the primary response
         * has arrived and keep it until any extra data comes in.
         */
        private class WebsocketCallbackListener implements WebSocketListener {

            private boolean receivedPrimaryResponse = false;
            private WebSocket webSocket = null;
            private HoundResponse houndResponse = null;
            private String houndResponseString = null;

            public void setWebSocket(WebSocket newWebSocket) {
                webSocket = newWebSocket;
            }

            /**
             * Nulls the reference in finally, so repeated calls from onMessage, onClose or the
             * error paths do nothing after the first.
             */
            private void closeConnection() {
                if (webSocket != null) {
                    try {
                        webSocket.close(0, "");
                    } catch (IOException ioExp) {
                        Log.e(LOG_TAG, "webSock.close() failed with exception: " + ioExp.toString());
                    } finally {
                        webSocket = null;
                    }
                }
            }

            //true if done, false otherwise
            public boolean onDataAvailable(byte[] data) {
                //fires when a binary message has been read

                try {
                    // Returns true only when a response has been delivered to the listener, which
                    // tells onMessage to close the socket. With waitForExtraData set, the first
                    // frame is parsed and held (false), and the second is attached to the first
                    // result and delivered (true). Without it, the first frame is delivered at
                    // once (true), and later frames are ignored (false).
                    String stringData = unzipBytesToString(data);

                    // Unzipping happens before this check, so a corrupt frame still reaches the
                    // catch blocks, whose error callback then does nothing when not running.
                    if (!running) {
                        //not running anymore
                        return false;
                    } else if (!receivedPrimaryResponse) {
                        //if we haven't received the primary response yet we need to parse the data

                        receivedPrimaryResponse = true;
                        // Flag is set before parsing, so a frame that fails to parse still counts
                        // as the primary one.
                        houndResponse = parseHoundResponse(stringData);
                        houndResponseString = stringData;

                        if (waitForExtraData) {
                            //we are waiting on more info, so we have to keep the loop going
                            return false;
                        } else {
                            //we are not waitingForExtraData, so return successful result
                            listener.onResponse(houndResponse, stringData);
                            // Set after the listener call, marking the response as delivered
                            // before the socket is closed.
                            ignoreSocketError = true;

                            return true;
                        }
                    } else if (waitForExtraData && receivedPrimaryResponse) {
                        //we are waiting on extra data and we have all extra data now
                        if (houndResponse != null) {
                            // Only the first result receives the extra data; the listener still
                            // gets the original primary JSON string, not the extra data.
                            CommandResult commandResult = houndResponse.getResults().get(0);
                            if (commandResult != null) {
                                commandResult.setExtraData(stringData);
                            }

                            listener.onResponse(houndResponse, houndResponseString);
                        }

                        ignoreSocketError = true;

                        return true;
                    } else {
                        //extra data that was not asked for
                        return false;
                    }
                } catch (IOException ioExp) {
                    // Both failure paths close the socket and report through callErrorListener,
                    // which also stops the connection.
                    Log.d(LOG_TAG, "onDataAvailable() ioexception: " + ioExp);
                    closeConnection();
                    callErrorListener("Bad compressed data", ioExp);
                } catch (ParseException pe) {
                    Log.d(LOG_TAG, "onDataAvailable() ParseException: " + pe);
                    closeConnection();
                    callErrorListener("Error parsing JSON", pe);
                }
                return false;
            }

            /**
             * Runs on OkHttp's reader thread; the handshake code on the write executor consumes
             * these strings.
             */
            public void onStringAvailable(String stringData) {
                //fires after a full string has been read

                stringMessageQueue.offer(stringData);
            }

            /**
             * Keeps the socket for closeConnection, and moves the blocking handshake onto the
             * write executor instead of running it in this callback.
             */
            public void onOpen(final WebSocket webSocket, Response response) {
                //fires when the web socket is opened

                this.webSocket = webSocket;

                try {
                    writeExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                authenticate(webSocket);
                                sendRequestInfo(webSocket);
                            } catch (InterruptedException e) {
                                // An interrupt comes from stop(), so the socket is closed without
                                // reporting an error.
                                if (webSocket != null) {
                                    closeConnection();
                                }
                            } catch (Exception e) {
                                // Covers handshake failures such as a non-ok status, unparseable
                                // replies or send errors, all of which are reported to the
                                // listener.
                                System.err.println("Unable to send messages: " + e.getMessage());
                                closeConnection();
                                callErrorListener("Unable to send messages", e);
                            }
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // stop() came first and ended the write thread, so nothing is sent.
                    closeConnection();
                }

            }

            /**
             * Skipped after a delivered response, since closing the socket then may surface here.
             */
            public void onFailure(IOException e, Response response) {

                if (ignoreSocketError) {
                    return;
                }

                //fires with any error (socket and otherwise)

                Log.e(LOG_TAG, "onFailure", e);
                callErrorListener("WebSocket Error", e);
            }

            @Override
            public void onMessage(ResponseBody message) throws IOException {
                // Text frames are handshake replies; binary frames are gzipped responses.
                if (message.contentType() == WebSocket.TEXT) {
                    onStringAvailable(message.string());
                    message.close();
                } else {
                    // The body is closed on both branches; when a response was delivered, the
                    // socket is closed too.
                    boolean isDataAvailable =  onDataAvailable(message.source().readByteArray());
                    if (isDataAvailable) {
                        message.close();
                        closeConnection();
                    } else {
                        message.close();
                    }
                }
            }

            @Override
            public void onPong(Buffer payload) {

            }

            @Override
            public void onClose(int code, String reason) {
                //fires after the web socket has been closed by either side of the connection
                Log.e(LOG_TAG, "onClose() received");
                // Answers the peer's close by closing this side and dropping the reference.
                closeConnection();
            }
        }
    }

    /**
     * Stops before notifying, so once this has run, running is false and a later error or timeout
     * call is skipped.
     */
    private void callTimeoutListener() {
        if (listener != null && running) {
            stop();

            listener.onConnectionTimeout();
        }
    }

    /**
     * Same guard as the timeout path: nothing is reported when the listener is unset or the
     * connection is already stopped.
     */
    private void callErrorListener(String s, Exception e) {
        if (listener != null && running) {
            stop();

            listener.onConnectionError(s, e);
        }
    }

    /**
     * Throws IOException if the bytes are not valid gzip, which onDataAvailable reports as "Bad
     * compressed data".
     */
    private static String unzipBytesToString(byte[] bytes) throws IOException {
        return Strings.convertStreamToString(new GZIPInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Produces the gzip bytes sent as the request-info binary frame.
     */
    private static byte[] compressString(String data) {
        //gzip
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);

            gos.write(data.getBytes());
            // The stream must be closed before the bytes are read, because closing writes the gzip
            // trailer; reading earlier gives an incomplete stream.
            gos.close();

            return bos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("There was an error while gzipping", ex);
        }
    }

    /**
     * Jackson form of the client's handshake reply; the annotations fix the snake_case key names
     * sent to the server.
     */
    public static class ClientHandshakeResponse {
        @JsonProperty("access_id")
        private String accessId;

        @JsonProperty("signature")
        private String signature;

        @JsonProperty("language_ietf_tag")
        private String inputLanguageIetfTag;

        @JsonProperty("language_english_name")
        private String inputLanguageEnglishName;

        public String getAccessId() {
            return accessId;
        }

        public void setAccessId(String accessId) {
            this.accessId = accessId;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public String getInputLanguageIetfTag() {
            return inputLanguageIetfTag;
        }

        public void setInputLanguageIetfTag(String inputLanguageIetfTag) {
            this.inputLanguageIetfTag = inputLanguageIetfTag;
        }

        public String getInputLanguageEnglishName() {
            return inputLanguageEnglishName;
        }

        public void setInputLanguageEnglishName(String inputLanguageEnglishName) {
            this.inputLanguageEnglishName = inputLanguageEnglishName;
        }
    }

    /**
     * Jackson form of both server handshake replies; status is checked against "ok", and the nonce
     * is read only from the first reply.
     */
    public static class ServerHandshakeMessage {
        @JsonProperty("status")
        private String status;

        @JsonProperty("message")
        private String message;

        @JsonProperty("nonce")
        private String nonce;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getNonce() {
            return nonce;
        }

        public void setNonce(String nonce) {
            this.nonce = nonce;
        }
    }

    /**
     * HMAC-SHA256 over the message bytes, using a key decoded from URL-safe Base64, with the
     * digest returned as URL-safe Base64 without line breaks.
     */
    private static String signMessage(final String accessKey, final String message) {
        try {
            // A key that is not valid Base64 makes Base64.decode throw IllegalArgumentException,
            // which is not caught here and so reaches onOpen's generic catch.
            final byte[] key = Base64.decode(accessKey, Base64.URL_SAFE);

            final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            final SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
            sha256_HMAC.init(secret_key);

            // NO_WRAP keeps the signature on one line inside the JSON handshake message.
            return Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException ex) {
            throw new RuntimeException(ex);
        }
    }
}
