package com.valtarex.kvm.framebuffer;

/**
 * PumpListener is an internal class that counts frames and pending skips for
 * its StreamPump.
 * 
 */
class PumpListener implements PumpCallback {
	final StreamPump owner;

	PumpListener(StreamPump owner) {
		this.owner = owner;
	}

	public void onFrame() {
		owner.count++;
		if (owner.pendingSkips > 0) {
			owner.pendingSkips--;
		}
	}

	public void onRegion(int x, int y, int w, int h) {
	}

	public void onEnd() {
	}

	public void onPoint(int x, int y) {
	}
}
