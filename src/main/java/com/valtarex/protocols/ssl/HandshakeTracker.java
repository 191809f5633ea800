/*
 * Records that an SSL handshake has completed; the flag is volatile, so a thread polling
 * isCompleted sees the listener thread's write.
 */
package com.valtarex.protocols.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Notes when an SSL socket's handshake has completed.
 */
public class HandshakeTracker implements HandshakeCompletedListener {
    private volatile boolean completed;

    public void handshakeCompleted(HandshakeCompletedEvent event) {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }
}
