package com.valtarex.kvm.framebuffer.control;

/**
 * Command is an order given to an ImageSink.
 * 
 */
public interface Command {
}
