/*
 * Process-wide pool of fixed-size heap buffers: getBuffer takes a pooled buffer or allocates a new
 * one, and releaseBuffer hands it back. Both work on a lock-free concurrent queue, so recorder and
 * sender threads can share the pool.
 */
package com.landarix.android.sdk.util;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reuses the audio buffers that travel from the recorder to the connection.
 */
public class ByteBufferPool {

    /** 64 ms of 16 kHz mono 16-bit audio. */
    public static final int BUFFER_SIZE = 2048;
    /**
     * Caps the pool at 64 buffers, 128 KiB in all; extra returned buffers are left to the garbage
     * collector.
     */
    private static final int MAX_POOLED = 64;

    private static final ByteBufferPool instance = new ByteBufferPool();

    private final ConcurrentLinkedQueue<ByteBuffer> buffers = new ConcurrentLinkedQueue<ByteBuffer>();

    public static ByteBufferPool getInstance() {
        return instance;
    }

    /**
     * @return a cleared buffer of BUFFER_SIZE bytes, backed by an array
     */
    public ByteBuffer getBuffer() {
        final ByteBuffer buffer = buffers.poll();
        if (buffer == null) {
            return ByteBuffer.allocate(BUFFER_SIZE);
        }
        // Resetting position and limit gives the caller the full capacity, though the old bytes
        // are still there.
        buffer.clear();
        return buffer;
    }

    public void releaseBuffer(ByteBuffer buffer) {
        // Buffers of any other capacity are refused, so every pooled buffer meets getBuffer's size
        // promise.
        if (buffer.capacity() == BUFFER_SIZE && buffers.size() < MAX_POOLED) {
            buffers.offer(buffer);
        }
    }
}
