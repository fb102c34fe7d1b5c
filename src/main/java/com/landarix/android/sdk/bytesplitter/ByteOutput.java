/*
 * The private constructor leaves STOP as the only member in use. As one shared empty buffer, it is
 * never taken from or returned to the buffer pool in VoiceSearch.
 */
package com.landarix.android.sdk.bytesplitter;

import java.nio.ByteBuffer;

/**
 * Holds the end-of-audio sentinel that a producer puts on a connection's audio queue.
 */
public final class ByteOutput {

    /**
     * Compared by identity: only this instance ends the audio stream.
     */
    public static final ByteBuffer STOP = ByteBuffer.allocate(0);

    private ByteOutput() {
    }
}
