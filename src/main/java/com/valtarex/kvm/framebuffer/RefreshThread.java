package com.valtarex.kvm.framebuffer;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * RefreshThread periodically runs the owner's redraw task on the Swing event
 * thread through <CODE>invokeAndWait</CODE>.
 * 
 */
class RefreshThread extends Thread {
	boolean stopped = false;
	final DisplayPanel owner;

	/**
	 * Instantiate a new RefreshThread. This thread waits on itself until the
	 * owner is ready and then runs the owner's redraw task.
	 * 
	 * @param owner
	 *            the panel to be served
	 */
	RefreshThread(DisplayPanel owner) {
		super(threadName);
		this.owner = owner;
	}

	/**
	 * Request stop
	 */
	public void requestStop() {
		stopped = true;
	}

	public void setDirty(boolean dirty) {
		owner.dirty |= dirty;
	}

	private final static String threadName;
	static {
		threadName = decode("");
	}

	public void run() {
		boolean __single_step = Settings.singleStep;

		try {
			do {
				if (stopped) {
					break;
				}
				// Delay processing until FB is ready
				sleep(30);
				synchronized (this) {
					while (!owner.ready && !stopped) {
						wait(500);
						if (__single_step) {
							break;
						}
					}
					try {
						SwingUtilities.invokeAndWait(owner.redrawTask);
					} catch (InvocationTargetException ex) {
						ex.printStackTrace();
					}
				}
			} while (!__single_step);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Reverses the XOR encoding of the string constants of this class.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;

		while (i < chars.length) {
			int key;

			switch (i % 5) {
			case 0:
				key = 36;
				break;
			case 1:
				key = 7;
				break;
			case 2:
				key = 54;
				break;
			case 3:
				key = 54;
				break;
			default:
				key = 39;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
