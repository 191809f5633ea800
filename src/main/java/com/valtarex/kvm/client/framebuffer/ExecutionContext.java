package com.valtarex.kvm.client.framebuffer;

/**
 * Process-wide counters and mode shared by the libraries; nothing sets them by default.
 */
public class ExecutionContext {
    public static int counter;
    public static int abortCount;
    public static int mode;

    private ExecutionContext() {
    }
}
