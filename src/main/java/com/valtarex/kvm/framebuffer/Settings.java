package com.valtarex.kvm.framebuffer;

/**
 * Switches of the frame-buffer library; nothing sets them by default.
 */
public class Settings {
    public static boolean singleStep;

    private Settings() {
    }
}
