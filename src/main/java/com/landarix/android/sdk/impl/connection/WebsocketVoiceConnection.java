package com.landarix.android.sdk.impl.connection;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.sdk.bytesplitter.ByteOutput;
import com.landarix.android.sdk.impl.RequestInfoExtras;
import com.landarix.android.sdk.util.ByteBufferPool;
import com.landarix.android.sdk.util.MonitoredPartialTranscript;
import com.landarix.android.sdk.util.PartialTranscriptionLatencyMonitor;
import com.landarix.core.HoundMapper;
import com.landarix.core.ParseException;
import com.landarix.core.model.sdk.HoundResponse;
import com.landarix.core.model.sdk.PartialTranscript;
import com.landarix.java.utils.Strings;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.WebSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Streams queued audio to a voice endpoint over a websocket. start() launches a ConnectThread that
 * connects, answers a nonce challenge with an HMAC signature, sends gzipped request info and then
 * forwards audio buffers. Binary replies are gunzipped and passed to the listener, first as
 * partial transcripts and then as one final response.
 */
public class WebsocketVoiceConnection implements VoiceConnection {

    /**
     * Maps websocket schemes to their HTTP counterparts, because the connection is opened from an
     * AsyncHttpPost built on the endpoint URI.
     */
    private static final Map<String, String> fixedUriSchemeMap = new HashMap<String, String>();

    private static final String VERSION = "1.0";

    /**
     * Overall cap of 30 000 ms, counted from the moment the connect thread starts. It is separate
     * from timeout, which only bounds the wait for the websocket to open.
     */
    private static final long ABSOLUTE_TIMEOUT = 30 * 1000;

    private final Uri uri;
    private final String requestInfo;
    private final String accessId;
    private final String accessKey;
    private final int timeout;
    /**
     * Producers put audio buffers here. The connect thread drains it until it sees the
     * ByteOutput.STOP sentinel, compared by identity.
     */
    private BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<ByteBuffer>();
    /**
     * Volatile because it is read on the connect thread, the websocket callback thread and the
     * timeout handler thread.
     */
    private volatile boolean running = false;
    private Listener listener;
    /**
     * Guards connectThread so that start and stop do not race on creating and interrupting the
     * thread.
     */
    private final Object threadLock = new Object();
    private ConnectThread connectThread;

    private final HandlerThread handlerThread;
    private final Handler handler;

    static {
        fixedUriSchemeMap.put("ws", "http");
        fixedUriSchemeMap.put("wss", "https");
    }

    public WebsocketVoiceConnection(VoiceConnectionConfig config) {

        // Serializes the configured request info to a mutable JSON tree so fixed fields can be
        // added before it is frozen into a string.
        ObjectNode requestInfoJson = HoundMapper.get().writeValueAsNode(config.getRequestInfo());

        // Fixed values sent with every request
        requestInfoJson.put("PartialTranscriptsDesired", true);
        requestInfoJson.put("ObjectByteCountPrefix", true);

        // Set client id
        requestInfoJson.put("ClientID", config.getClientId());

        // Append extra request info fields
        RequestInfoExtras.append(requestInfoJson);
        // Also publishes the finished request info string through a static setter on the config
        // class.
        VoiceConnectionConfig.setRequestInfoString(requestInfoJson.toString());

        this.uri = fixUriScheme(config.getEndpoint());
        this.requestInfo = requestInfoJson.toString();
        this.accessId = config.getClientId();
        this.accessKey = config.getClientKey();
        this.timeout = config.getReceivingTimeout();

        // The handler thread only runs the absolute-timeout callback posted by ConnectThread.run.
        handlerThread = new HandlerThread("Websocket Timeout");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

    }

    private static Uri fixUriScheme(Uri uri) {
        if (fixedUriSchemeMap.containsKey(uri.getScheme())) {
            uri = uri.buildUpon().scheme(fixedUriSchemeMap.get(uri.getScheme())).build();
        }
        return uri;
    }

    @Override
    public BlockingQueue<ByteBuffer> getAudioDataInputQueue() {
        return inputQueue;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        synchronized (threadLock) {
            running = true;
            connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Clears running first, so that callTimeoutListener, callErrorListener and onDataAvailable
     * become no-ops. Quitting the looper drops the pending absolute-timeout callback, and
     * interrupting the thread unblocks any take() it is waiting in.
     */
    @Override
    public void stop() {
        running = false;
        handlerThread.getLooper().quit();
        synchronized (threadLock) {
            if (connectThread != null) {
                connectThread.interrupt();
                connectThread = null;
            }
        }
    }

    private class ConnectThread extends Thread {

        private static final String SERVER_OK = "ok";

        private final LinkedBlockingDeque<String> stringMessageQueue = new LinkedBlockingDeque<String>();
        private final WebsocketCallbackListener websocketListener = new WebsocketCallbackListener();
        private final PartialTranscriptionLatencyMonitor latencyMonitor = PartialTranscriptionLatencyMonitor.getForSpeexAudio();

        @Override
        public void run() {

            // If the whole exchange is still running after ABSOLUTE_TIMEOUT, the callback stops
            // the connection. The interrupt makes the blocked take() throw InterruptedException,
            // and the catch below ends the socket.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callTimeoutListener();
                }
            }, ABSOLUTE_TIMEOUT);

            AsyncHttpPost httpPost = new AsyncHttpPost(uri);
            WebSocket webSocket = null;

            try {
                // Blocks for up to timeout ms while the websocket opens. Expiry throws
                // TimeoutException, which is reported as a connection timeout.
                webSocket = AsyncHttpClient.getDefaultInstance().websocket(httpPost,
                        "hound", null).get(timeout, TimeUnit.MILLISECONDS);

                // Callbacks are attached before any message is sent, so the handshake replies
                // reach stringMessageQueue instead of being missed.
                webSocket.setStringCallback(websocketListener);
                webSocket.setDataCallback(websocketListener);
                websocketListener.setWebSocket(webSocket);

                // Order matters: the server expects the handshake first, then the request info,
                // then the audio stream.
                authenticate(webSocket);
                sendRequestInfo(webSocket);
                sendAudioData(webSocket);

            } catch (TimeoutException ex) {
                Log.e("Websocket", "Timeout", ex);
                callTimeoutListener();
                if (webSocket != null) {
                    webSocket.end();
                }
            } catch (InterruptedException e) {
                if (webSocket != null) {
                    webSocket.end();
                }
            } catch (Exception ex) {
                Log.e("Websocket", "Error", ex);
                callErrorListener("WebSocket Error", ex);
                if (webSocket != null) {
                    webSocket.end();
                }
            }
        }

        /**
         * Two round trips. The first sends the version and receives a nonce; the second sends the
         * signed nonce and receives a confirmation. Each awaitStringMessage blocks with no limit
         * of its own, and only the absolute timeout or stop() interrupts it.
         */
        private void authenticate(WebSocket webSocket) throws IOException, InterruptedException {

            // Start message
            webSocket.send(generateHandshakeStartMessage());

            // Receive server nonce response
            ServerHandshakeMessage challenge = parseServerMessage(awaitStringMessage());
            confirmStatusOk(challenge);

            // Send client response
            webSocket.send(generateClientResponse(challenge.getNonce()));
            ServerHandshakeMessage challengeResponse = parseServerMessage(awaitStringMessage());
            confirmStatusOk(challengeResponse);
        }

        private void confirmStatusOk(ServerHandshakeMessage serverHandshakeMessage) throws IOException {
            // The constant comes first so that a reply with no status field (null) fails the check
            // instead of throwing NullPointerException.
            if (!SERVER_OK.equals(serverHandshakeMessage.getStatus())) {
                throw new IOException("Server returned error ::: " + serverHandshakeMessage.getMessage());
            }
        }

        private void sendRequestInfo(WebSocket webSocket) {

            byte[] zippedRequestInfo = compressString(requestInfo);
            webSocket.send(zippedRequestInfo);
        }

        /**
         * The loop exits on the STOP sentinel, on interrupt, or when running is cleared. The
         * end-of-audio message is sent after a normal exit. An interrupt inside take() skips it,
         * because the exception propagates to run.
         */
        private void sendAudioData(WebSocket webSocket) throws InterruptedException {
            while (!isInterrupted() && running) {

                ByteBuffer buffer = inputQueue.take();

                if (buffer == ByteOutput.STOP) {
                    break;
                }

                // Send audio data to the server.
                buffer.rewind();
                webSocket.send(buffer.array(), 0, buffer.limit());

                // Feeds the running byte count that getLatency later uses to estimate
                // partial-transcript latency.
                latencyMonitor.audioDataSent(buffer.limit());

                // The buffer goes back to the pool for reuse, so it must not be touched after this
                // point.
                ByteBufferPool.getInstance().releaseBuffer(buffer);
            }
            webSocket.send(generateEndOfAudioMessage());
        }

        /**
         * Blocks until onStringAvailable delivers the next text frame from the server.
         */
        private String awaitStringMessage() throws InterruptedException {
            return stringMessageQueue.take();
        }

        private HoundResponse parseHoundResponse(String string) throws ParseException {
            return HoundMapper.get().read(string, HoundResponse.class);
        }

        /**
         * Handles server frames. Text frames feed the handshake queue. Binary frames are gzipped
         * JSON: partial transcripts until one reports done, then a single full response.
         */
        private class WebsocketCallbackListener implements DataCallback, WebSocket.StringCallback {

            /**
             * Flips to true once a partial transcript reports isDone. After that, the next binary
             * frame is parsed as the final response.
             */
            private boolean partialTranscriptionsDone = false;
            /**
             * Cleared after end() so that this listener ends the socket at most once.
             */
            private WebSocket webSocket = null;

            public void setWebSocket(WebSocket webSocket) {
                this.webSocket = webSocket;
            }

            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {

                try {
                    byte[] binaryContents = bb.getAllByteArray();

                    // Decompression runs before the running check, so a corrupt frame that arrives
                    // after stop() still throws. callErrorListener then ignores it because running
                    // is false.
                    String stringData = unzipBytesToString(binaryContents);

                    if (running == false) {
                        return;
                    }

                    if (partialTranscriptionsDone) {

                        listener.onResponse(parseHoundResponse(stringData), stringData);

                        if (webSocket != null) {
                            // The final response ends the exchange, so the socket is closed as
                            // soon as it has been delivered.
                            webSocket.end();
                            webSocket = null;
                        }

                    } else {

                        PartialTranscript pt = HoundMapper.get().read(stringData, PartialTranscript.class);
                        long ptLatency = ConnectThread.this.latencyMonitor.getLatency(pt);
                        listener.onPartialTranscript(new MonitoredPartialTranscript(pt, ptLatency));
                        partialTranscriptionsDone = pt.isDone();
                    }

                } catch (IOException ex) {
                    if (webSocket != null) {
                        webSocket.end();
                        webSocket = null;
                    }
                    callErrorListener("Bad compressed data", ex);
                } catch (ParseException ex) {
                    if (webSocket != null) {
                        webSocket.end();
                        webSocket = null;
                    }
                    callErrorListener("Error parsing JSON", ex);
                }
            }

            @Override
            public void onStringAvailable(String s) {
                // offer on an unbounded deque does not block and always succeeds, so the callback
                // thread is never held up.
                stringMessageQueue.offer(s);
            }
        }
    }

    private void callTimeoutListener() {
        // Checking running and then calling stop() means that once stop has run, later timeouts or
        // errors do not notify the listener again.
        if (listener != null && running) {
            stop();
            listener.onConnectionTimeout();
        }
    }

    private void callErrorListener(String message, Exception ex) {
        if (listener != null && running) {
            stop();
            listener.onConnectionError(message, ex);
        }
    }

    private static String unzipBytesToString(byte[] bytes) throws IOException {
        return Strings.convertStreamToString(new GZIPInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * The string is encoded with the platform default charset. close() must run before toByteArray
     * because it writes the gzip trailer; without it the output is truncated.
     */
    private static byte[] compressString(String data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(bos);
            gos.write(data.getBytes());
            gos.close();
            return bos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException("There was an error while gzipping", ex);
        }
    }

    /**
     * Produces {"version":"1.0"}, the first handshake message.
     */
    private String generateHandshakeStartMessage() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version", VERSION);
            return jsonObject.toString();
        } catch (JSONException ex) {
            throw new RuntimeException("This should never happen", ex);
        }
    }

    /**
     * Builds {"access_id":…, "signature":…}, where the signature is the HMAC of the server nonce
     * under the client key.
     */
    private String generateClientResponse(String nonce) throws IOException {
        ClientHandshakeResponse response = new ClientHandshakeResponse();
        response.setAccessId(accessId);
        response.setSignature(signMessage(accessKey, nonce));
        return HoundMapper.get().getObjectMapper().writeValueAsString(response);
    }

    /**
     * Produces {"endOfAudio":true}, which tells the server that no more audio frames follow.
     */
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
     * Reads status, message and nonce from a handshake reply, using the Jackson mapper behind
     * HoundMapper.
     */
    private ServerHandshakeMessage parseServerMessage(String msg) throws IOException {
        return HoundMapper.get().getObjectMapper().readValue(msg, ServerHandshakeMessage.class);
    }

    public static class ClientHandshakeResponse {

        @JsonProperty("access_id")
        private String accessId;

        @JsonProperty("signature")
        private String signature;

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
    }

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
     * The key is decoded from URL-safe Base64, and the message is signed with HMAC-SHA256 over its
     * default-charset bytes. The 32-byte digest is encoded URL-safe without line wrapping but with
     * padding, giving ceil(32/3)*4 = 44 characters.
     */
    private static String signMessage(String accessKey, String message) {
        try {
            byte[] key = Base64.decode(accessKey, Base64.URL_SAFE);
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key, "HmacSHA256");
            sha256_HMAC.init(secret_key);

            return Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }
}
