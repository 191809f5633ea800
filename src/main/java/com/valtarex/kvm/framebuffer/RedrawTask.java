package com.valtarex.kvm.framebuffer;

/**
 * RedrawTask is an internal class that processes redraw requests.
 * 
 */
class RedrawTask implements Runnable {
	final DisplayPanel owner;

	RedrawTask(DisplayPanel owner) {
		this.owner = owner;
	}

	public void run() {
		owner.redraw();
	}
}
