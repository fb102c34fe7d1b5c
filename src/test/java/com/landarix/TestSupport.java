/*
 * Shared helpers for the Robolectric tests: client credentials and a launcher for SearchServer,
 * fresh request info, generated PCM audio, and a wait that drives the main looper. CLIENT_KEY is
 * drawn once per class load, so the server from startServer and every search that uses the key
 * agree. newKey gives a different random key, which the tests use as a wrong one.
 */
package com.landarix;

import android.os.Looper;

import com.landarix.core.model.sdk.HoundRequestInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.SearchServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server's credentials, request info, audio and waiting. */
public final class TestSupport {
    public static final String CLIENT_ID = "test-client";
    /**
     * 32 random bytes in URL-safe Base64 with padding, which is 44 characters; two draws matching
     * is practically impossible.
     */
    public static final String CLIENT_KEY = newKey();

    private TestSupport() {
    }

    public static String newKey() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.getUrlEncoder().encodeToString(key);
    }

    public static SearchServer startServer() {
        // Passes port 0; tests then read the ports in use from httpPort and wsPort.
        return SearchServer.start(0, CLIENT_ID, CLIENT_KEY);
    }

    public static HoundRequestInfo requestInfo() {
        HoundRequestInfo requestInfo = new HoundRequestInfo();
        requestInfo.setUserId("test-user");
        // A new random request ID per call lets a test find its own search's ID in the search
        // info.
        requestInfo.setRequestId(UUID.randomUUID().toString());
        return requestInfo;
    }

    /** 16 kHz mono 16-bit PCM: a loud tone, then silence. */
    public static InputStream pcm(int toneMs, int silenceMs) {
        // There are 16 samples per millisecond at 16 kHz and 2 bytes per sample. So pcm(1000,
        // 1000) gives 16000 tone samples and 64000 bytes in all, and the silent part stays as the
        // array's zeros.
        int toneSamples = toneMs * 16;
        byte[] pcm = new byte[(toneSamples + silenceMs * 16) * 2];
        for (int i = 0; i < toneSamples; i++) {
            // A 440 Hz sine at amplitude 8000, stored little-endian with the low byte first.
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return new ByteArrayInputStream(pcm);
    }

    /** A microphone that hears a loud tone, in real time, until closed. */
    public static InputStream endlessTone() {
        return new InputStream() {
            public int read() {
                return 0;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws InterruptedIOException {
                try {
                    // At 16 kHz, 16-bit mono there are 32 bytes per millisecond, so a 3200-byte
                    // read sleeps 100 ms and paces the stream like a live microphone. An interrupt
                    // becomes InterruptedIOException, which ends the read.
                    Thread.sleep(length / 32);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                for (int i = offset; i + 1 < offset + length; i += 2) {
                    // Only the high byte of each sample is written, and it switches every 32 bytes
                    // (16 samples).
                    buffer[i + 1] = (byte) ((i / 32) % 2 == 0 ? 0x40 : 0xc0);
                }
                // Always fills the whole request and never returns -1, so the stream has no end.
                return length;
            }
        };
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idle runs what is already posted to the main looper, so callbacks delivered there
            // can change the condition. The 10 ms sleep lets background threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle flushes work posted during the last pass, before the final check fails the
        // test with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
