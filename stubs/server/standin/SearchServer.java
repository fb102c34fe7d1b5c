package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.server.WebSocketServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A local stand-in for the remote search service that the library's text and voice searches talk
 * to: HTTP text search (POST /v1/text), WebSocket text search (/v1/text) and WebSocket voice
 * search (/v1/audio), with the same authentication the client produces.
 * <p>
 * It cannot understand queries and cannot recognise speech. Every answer is computed from what it
 * receives: a text query is echoed back, and audio is described by its length and loudness
 * (e.g. "1.25 s of audio, 0.60 s loud"). Speech-then-silence is detected from signal energy only.
 * <p>
 * HTTP is served on the given port, WebSocket on the given port + 1 (both on 127.0.0.1 only);
 * port 0 picks two free ports.
 */
public final class SearchServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int SAMPLE_RATE = 16000;
    private static final int BLOCK_SAMPLES = SAMPLE_RATE / 50;      // 20 ms blocks for the energy
    private static final double LOUD_RMS = 1000;
    private static final int SILENCE_SAMPLES = SAMPLE_RATE / 2;     // 500 ms of quiet after speech
    private static final int PARTIAL_SAMPLES = SAMPLE_RATE / 4;     // one partial per 0.25 s

    private final String clientId;
    private final byte[] key;
    private final String format;
    private final HttpServer http;
    private final Ws ws;

    private SearchServer(int port, String clientId, String clientKey) throws Exception {
        this.clientId = clientId;
        this.key = Base64.getUrlDecoder().decode(clientKey);
        Field f = Class.forName("com.landarix.core.model.sdk.HoundResponse").getDeclaredField("FORMAT");
        f.setAccessible(true);
        this.format = (String) f.get(null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/v1/text", this::handleHttp);
        http.start();
        ws = new Ws(new InetSocketAddress("127.0.0.1", port == 0 ? 0 : port + 1));
        ws.setReuseAddr(true);
        ws.start();
        if (!ws.started.await(10, TimeUnit.SECONDS) || ws.startError != null) {
            http.stop(0);
            ws.stop(1000);
            throw new IOException("WebSocket server did not start", ws.startError);
        }
    }

    /** Starts both servers; port 0 picks free ports. */
    public static SearchServer start(int port, String clientId, String clientKey) {
        try {
            return new SearchServer(port, clientId, clientKey);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the stand-in server: " + e, e);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return ws.getPort();
    }

    public void stop() {
        http.stop(0);
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: SearchServer <port> <clientId> <clientKey>");
            System.exit(2);
        }
        SearchServer s = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("HTTP      http://127.0.0.1:" + s.httpPort() + "/v1/text");
        System.out.println("WebSocket ws://127.0.0.1:" + s.wsPort() + "/v1/text and /v1/audio");
    }

    private void handleHttp(HttpExchange ex) {
        try {
            if (!"/v1/text".equals(ex.getRequestURI().getPath())) {
                reply(ex, 404, "text/plain", "Not found");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain", "POST only");
            } else if (!httpAuthOk(ex)) {
                reply(ex, 403, "text/plain", "Authentication failed");
            } else {
                String query = queryParam(ex.getRequestURI().getRawQuery(), "query");
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                String header = ex.getRequestHeaders().getFirst("Hound-Request-Info");
                if ((body.isEmpty() || body.equals("{}")) && header != null) {
                    body = header;
                }
                JsonNode info = readObject(body.isEmpty() ? "{}" : body);
                if (query == null) {
                    reply(ex, 400, "text/plain", "Missing query");
                } else if (info == null) {
                    reply(ex, 400, "text/plain", "Bad request info");
                } else {
                    reply(ex, 200, "application/json", response(query, info).toString());
                }
            }
        } catch (Exception e) {
            try {
                reply(ex, 500, "text/plain", "Internal error");
            } catch (Exception ignored) { // the response may already be under way
            }
        } finally {
            ex.close();
        }
    }

    private boolean httpAuthOk(HttpExchange ex) {
        String req = ex.getRequestHeaders().getFirst("Hound-Request-Authentication");
        String cli = ex.getRequestHeaders().getFirst("Hound-Client-Authentication");
        if (req == null || cli == null) {
            return false;
        }
        String[] r = req.split(";", -1);
        String[] c = cli.split(";", -1);
        if (r.length != 2 || c.length != 3 || !c[0].equals(clientId)) {
            return false;
        }
        return sameText(sign(r[0] + ";" + r[1] + c[1] + c[0]), c[2]);
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Per-connection state, kept as the connection's attachment. */
    private static final class Session {
        boolean audio;
        String query;
        int stage;            // 0 version, 1 auth, 2 request info, 3 audio, 4 answered
        String nonce;
        JsonNode info;
        long samples, loudSamples, quietRun, lastPartial;
        boolean heardSpeech, done;
        final short[] block = new short[BLOCK_SAMPLES];
        int blockFill;
        int oddByte = -1;
    }

    /** Reads a POST upgrade request line as GET, so both client kinds can upgrade. */
    private static final class PostUpgradeDraft extends Draft_6455 {
        @Override
        public Handshakedata translateHandshake(ByteBuffer buf) throws InvalidHandshakeException {
            int start = buf.position();
            // With fewer than five bytes available, the prefix cannot equal "POST ", so the
            // request goes to the library parser unchanged.
            byte[] head = new byte[Math.min(5, buf.remaining())];
            buf.get(head);
            buf.position(start);
            if (!"POST ".equals(new String(head, StandardCharsets.US_ASCII))) {
                return super.translateHandshake(buf);
            }
            // Draft_6455 itself rejects a request line whose method is not GET. Here the first
            // five bytes "POST " become "GET " in a copy that is one byte shorter. After the copy
            // is parsed, buf is moved to start plus one plus the copy's position. For example, a
            // 200-byte request that is parsed in full leaves the copy at 199 and buf at start +
            // 200.
            ByteBuffer copy = ByteBuffer.allocate(buf.remaining() - 1);
            copy.put("GET ".getBytes(StandardCharsets.US_ASCII));
            buf.position(start + 5);
            copy.put(buf).flip();
            buf.position(start);
            Handshakedata h = super.translateHandshake(copy);
            buf.position(start + 1 + copy.position());
            return h;
        }

        @Override
        public Draft copyInstance() {
            return new PostUpgradeDraft();
        }
    }

    private final class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        Ws(InetSocketAddress address) {
            super(address, Collections.<Draft>singletonList(new PostUpgradeDraft()));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int q = resource.indexOf('?');
            String path = q < 0 ? resource : resource.substring(0, q);
            Session s = new Session();
            s.audio = path.equals("/v1/audio");
            s.query = queryParam(q < 0 ? null : resource.substring(q + 1), "query");
            if (!s.audio && !path.equals("/v1/text")) {
                conn.close(1008, "Unknown path");
            } else if (!s.audio && s.query == null) {
                conn.close(1008, "Missing query");
            } else {
                conn.setAttachment(s);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Session s = conn.getAttachment();
            if (s == null) {
                return;
            }
            try {
                JsonNode msg = readObject(message);
                if (msg == null) {
                    fail(conn, s, "Bad message");
                } else if (s.stage == 0) {
                    if (!msg.path("version").asText("").startsWith("1.0")) {
                        fail(conn, s, "Unsupported version");
                        return;
                    }
                    byte[] n = new byte[24];
                    RANDOM.nextBytes(n);
                    s.nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(n);
                    s.stage = 1;
                    conn.send(MAPPER.createObjectNode().put("status", "ok").put("nonce", s.nonce).toString());
                } else if (s.stage == 1) {
                    if (!clientId.equals(msg.path("access_id").asText(null))
                            || !sameText(sign(s.nonce), msg.path("signature").asText(null))) {
                        fail(conn, s, "Authentication failed");
                        return;
                    }
                    s.stage = 2;
                    conn.send(MAPPER.createObjectNode().put("status", "ok").toString());
                } else if (s.stage == 3 && msg.path("endOfAudio").asBoolean(false)) {
                    if (!s.done) {
                        sendPartial(conn, s, true);
                    }
                    s.stage = 4;
                    conn.send(gzip(response(describe(s), s.info).toString()));
                } else if (s.stage < 3) {
                    fail(conn, s, "Unexpected message");
                }
            } catch (Exception e) {
                fail(conn, s, "Internal error");
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer data) {
            Session s = conn.getAttachment();
            if (s == null) {
                return;
            }
            try {
                if (s.stage == 2) {
                    s.info = readObject(gunzip(data));
                    if (s.info == null) {
                        fail(conn, s, "Bad request info");
                    } else if (s.audio) {
                        s.stage = 3;
                    } else {
                        s.stage = 4;
                        conn.send(gzip(response(s.query, s.info).toString()));
                    }
                } else if (s.stage == 3) {
                    takeAudio(conn, s, data);
                } else if (s.stage < 2) {
                    fail(conn, s, "Not authenticated");
                }
            } catch (Exception e) {
                fail(conn, s, "Bad data");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null && started.getCount() > 0) {
                startError = ex;
                started.countDown();
            }
        }
    }

    private static void fail(WebSocket conn, Session s, String message) {
        s.stage = 4;
        if (conn.isOpen()) {
            conn.send(MAPPER.createObjectNode().put("status", "error").put("message", message).toString());
            conn.close();
        }
    }

    /** Counts samples and loud 20 ms blocks; sends partials and the Done partial. */
    private static void takeAudio(WebSocket conn, Session s, ByteBuffer data) throws IOException {
        while (data.hasRemaining()) {
            int b = data.get() & 0xff;
            if (s.oddByte < 0) {
                s.oddByte = b;
                continue;
            }
            s.block[s.blockFill++] = (short) (s.oddByte | (b << 8));
            s.oddByte = -1;
            s.samples++;
            if (s.blockFill == BLOCK_SAMPLES) {
                s.blockFill = 0;
                double sum = 0;
                for (short v : s.block) {
                    sum += (double) v * v;
                }
                if (Math.sqrt(sum / BLOCK_SAMPLES) > LOUD_RMS) {
                    s.loudSamples += BLOCK_SAMPLES;
                    s.heardSpeech = true;
                    s.quietRun = 0;
                } else {
                    s.quietRun += BLOCK_SAMPLES;
                }
            }
        }
        if (s.done) {
            return;
        }
        if (s.heardSpeech && s.quietRun >= SILENCE_SAMPLES) {
            sendPartial(conn, s, true);
        } else if (s.samples - s.lastPartial >= PARTIAL_SAMPLES) {
            sendPartial(conn, s, false);
        }
    }

    private static void sendPartial(WebSocket conn, Session s, boolean done) throws IOException {
        s.lastPartial = s.samples;
        s.done = done;
        ObjectNode pt = MAPPER.createObjectNode();
        pt.put("PartialTranscript", describe(s));
        pt.put("DurationMS", s.samples * 1000 / SAMPLE_RATE);
        pt.put("Done", done);
        conn.send(gzip(pt.toString()));
    }

    private static String describe(Session s) {
        return String.format(Locale.ROOT, "%.2f s of audio, %.2f s loud",
                s.samples / (double) SAMPLE_RATE, s.loudSamples / (double) SAMPLE_RATE);
    }

    /** The answer for one query: an echo, with the conversation turn counted up. */
    private ObjectNode response(String query, JsonNode info) {
        String said = "You said: " + query;
        ObjectNode root = MAPPER.createObjectNode();
        root.put("Status", "OK").put("Format", format).put("FormatVersion", "1.0").put("NumToReturn", 1);
        ObjectNode dis = root.putObject("Disambiguation").put("NumToShow", 1);
        dis.putArray("ChoiceData").addObject().put("Transcription", query);
        ObjectNode result = root.putArray("AllResults").addObject();
        result.put("CommandKind", "EchoCommand");
        result.putArray("ViewType").add("Template");
        result.put("WrittenResponse", said).put("SpokenResponse", said)
                .put("WrittenResponseLong", said).put("SpokenResponseLong", said);
        ObjectNode template = result.putObject("Template").put("TemplateName", "SimpleText");
        template.putObject("TemplateData").put("Title", query)
                .put("Subtitle", "UserID: " + info.path("UserID").asText("(none)"));
        int turn = info.path("ConversationState").path("Turn").asInt(0);
        result.putObject("ConversationState").put("Turn", turn + 1).put("LastQuery", query);
        return root;
    }

    private String sign(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean sameText(String expected, String given) {
        return given != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8));
    }

    /** The decoded value of one parameter of a raw query string, or null if absent or malformed. */
    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        try {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                if (URLDecoder.decode(k, StandardCharsets.UTF_8).equals(name)) {
                    return URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        } catch (IllegalArgumentException e) {
            // malformed escapes count as a missing parameter
        }
        return null;
    }

    /** Parses a JSON object, or returns null for anything else. */
    private static JsonNode readObject(String json) {
        try {
            JsonNode node = MAPPER.readTree(json);
            return node != null && node.isObject() ? node : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bos)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bos.toByteArray();
    }

    private static String gunzip(ByteBuffer data) throws IOException {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
