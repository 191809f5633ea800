package com.valtarex.kvm.framebuffer;

/**
 * PumpCallback is told what a decoder finds in the stream.
 * 
 */
public interface PumpCallback {
	public void onFrame();

	public void onRegion(int x, int y, int w, int h);

	public void onEnd();

	public void onPoint(int x, int y);
}
