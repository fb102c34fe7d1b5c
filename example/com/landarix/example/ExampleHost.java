/*
 * Drives ExampleActivity end to end in a Robolectric test. It starts a SearchServer with a random
 * client key and gives the settings a fixed PCM clip to use in place of the microphone. It then
 * launches the Activity with Intent extras pointing at that server, clicks the search button and
 * pumps the main looper until the result view shows text or 20 seconds pass. The audio stream is
 * set before the Activity launches, so it is in place when the search begins. The server is
 * stopped in finally whatever the outcome.
 */
package com.landarix.example;

import android.content.Intent;
import android.os.Looper;

import com.landarix.android.fd.Houndify;
import com.landarix.android.voicesdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.Base64;

import standin.SearchServer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity under Robolectric against the stand-in server, taps the search button
 * and prints what the Activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // Thirty-two random bytes, URL-safe Base64 encoded, give a fresh key on each run. The same
        // id and key go to the server and, through the extras, to the Activity.
        final byte[] keyBytes = new byte[32];
        new SecureRandom().nextBytes(keyBytes);
        final String clientId = "example-client";
        final String clientKey = Base64.getUrlEncoder().encodeToString(keyBytes);
        final SearchServer server = SearchServer.start(0, clientId, clientKey);
        try {
            Houndify.get(RuntimeEnvironment.getApplication())
                    .setAudioInputStream(new ByteArrayInputStream(toneThenSilence()));
            // The endpoint is built from the port the server reports through wsPort(), so it
            // always matches the running server.
            final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_ENDPOINT, "ws://127.0.0.1:" + server.wsPort() + "/v1/audio")
                    .putExtra(ExampleActivity.EXTRA_CLIENT_ID, clientId)
                    .putExtra(ExampleActivity.EXTRA_CLIENT_KEY, clientKey);
            final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();

            activity.findViewById(R.id.search_button).performClick();

            // Listener callbacks are posted to the main looper, which Robolectric runs only when
            // idled. The loop therefore idles it every 20 ms until text appears or the 20 s
            // deadline passes.
            final long deadline = System.currentTimeMillis() + 20000;
            while (activity.getResultView().getText().length() == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            final String shown = activity.getResultView().getText().toString();
            System.out.println(shown);
            assertFalse("nothing shown", shown.isEmpty());
        } finally {
            server.stop();
        }
    }

    /** 16 kHz mono 16-bit little-endian PCM: 1 s of a loud 440 Hz tone, then 1 s of silence. */
    private static byte[] toneThenSilence() {
        // Two seconds of 16-bit samples take 2 bytes × 16000 × 2 = 64000 bytes. The loop fills
        // only the first 16000 samples and leaves the second second at zero.
        final byte[] pcm = new byte[2 * 16000 * 2];
        for (int i = 0; i < 16000; i++) {
            // The amplitude is 12000 of the 32767 maximum. Each sample is stored low byte first:
            // for example, 12000 = 0x2EE0 becomes the bytes 0xE0, 0x2E.
            final short v = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }
}
