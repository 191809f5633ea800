/*
 * Declares what an image consumer must provide: start, write and flush calls taking an int,
 * flagged start and write variants, and a command setter.
 */
package com.valtarex.kvm.framebuffer;

import com.valtarex.kvm.framebuffer.control.Command;

import java.io.IOException;

public interface ImageSink {
	public abstract void start(int i) throws Exception;

	public abstract void write(int i) throws IOException;

	public abstract void flush(int i) throws IOException;

	public abstract void start(int i, boolean flag) throws IOException;

	public abstract void write(int i, boolean flag) throws IOException;

	public abstract void setCommand(Command command);
}
