package com.valtarex.kvm.framebuffer;

/**
 * RepaintTask is an internal class that processes repaint requests.
 * 
 */
class RepaintTask implements Runnable {
	final DisplayPanel owner;

	/**
	 * A task class that causes Swing to repaint the display.
	 * 
	 * @param owner
	 *            the DisplayPanel to be served
	 */
	RepaintTask(DisplayPanel owner) {
		this.owner = owner;
	}

	/**
	 * Run the panel repaint method.
	 */
	public void run() {
		owner.repaint();
	}
}
