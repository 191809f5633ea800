/*
 * Runs a StreamPump's dispatch loop on its own thread, reading and writing the pump's fields
 * directly. After taking a first packet it loops until stopped. In state 101 it keeps processing
 * the current source. In state 103 it sleeps until pending packet or skip counts rise, then drains
 * them. Errors go to the pump's handleError, and on exit state becomes 102 and observers are told.
 */
package com.valtarex.kvm.framebuffer;

import java.io.IOException;

/**
 * ReaderThread is an execution thread that performs packet dispatching.
 * 
 */
class ReaderThread extends Thread {
	boolean stopped = false;
	final StreamPump owner;

	ReaderThread(StreamPump owner) {
		super(names[0]);
		this.owner = owner;
	}

	/**
	 * State 102 is set before waking the thread, so both the wait in run and the queue wait in
	 * nextPacket see the stop.
	 */
	public void shutdown() {
		stopped = true;
		owner.state = 102;
		synchronized (this) {
			notifyAll();
		}
		interrupt();
	}

	private final static String names[];
	static {
		names = new String[] { decode(""), decode(""), decode(""), };
	}

	public void run() {
		boolean __single_step = Settings.singleStep;

		owner.session.getMonitor().register(names[1]);
		owner.nextPacket();
		while (!stopped) {
			try {
				synchronized (this) {
					// Sleeps only when idle with nothing requested; start and shutdown wake it
					// with notifyAll on this object.
					if (owner.state == 103 && owner.pendingPackets == 0
							&& owner.pendingSkips == 0) {
						wait();
					}
				}
				if (owner.currentSource == null) {
					owner.state = 103;
					if (!__single_step) {
						continue;
					}
				}
				if (owner.state == 101) { // packet sink test
					int t = owner.currentSource.process();

					// -4 means the current packet is used up, so the next is fetched; -1 ends the
					// loop through an IOException.
					if (t == -4) {
						owner.nextPacket(); // release packet
						if (!__single_step) {
							continue;
						}
					}
					if (t == -1) { // oops EOS or NOP socket
						throw new IOException(names[2]);
					}
					// Otherwise t counts processed samples: 4 samples at a unit time of 10 add 40
					// to elapsed.
					owner.samples += t;
					owner.elapsed += t * owner.currentSource.getUnitTime();
					if (!__single_step) {
						continue;
					}
				}
				if (owner.state == 103 && (owner.pendingPackets > 0 || owner.pendingSkips > 0)) {
					int pp = 0;
					// process pending packet requests
					while (true) {
						synchronized (this) {
							pp += owner.pendingPackets;
							owner.pendingPackets = 0;
						}
						// Draining ends only when no packets or skips remain; observers then learn
						// of the source and its sink is refreshed.
						if (pp == 0 && owner.pendingSkips == 0) {
							owner.notifySourceChanged(owner.currentSource);
							owner.currentSource.getSink().refresh();
							break;
						}
						while (pp > 0) {
							int t = owner.currentSource.process();

							pp--;
							if (t == -4) {
								owner.nextPacket();
								if (__single_step) {
									owner.samples += t;
									owner.elapsed += t * owner.currentSource.getUnitTime();
								}
							} else {
								owner.samples += t;
								owner.elapsed += t * owner.currentSource.getUnitTime();
							}
							if (__single_step) {
								break;
							}
						}
						// process pending packet skips
						while (owner.pendingSkips > 0) {
							int t = owner.currentSource.process();

							if (t == -4) {
								owner.nextPacket();
								if (!__single_step) {
									continue;
								}
							}
							owner.samples += t;
							owner.elapsed += t * owner.currentSource.getUnitTime();
						}
					}
				}
				continue;
			} catch (Throwable t) {
				t.printStackTrace();
				// An IOException makes handleError return false, which breaks out of the loop.
				if (owner.handleError(t) && !__single_step) {
					continue;
				}
			}
			break;
		}
		owner.state = 102;
		owner.notifyStop();
	}

	// Reverses the XOR encoding of the string constants of this class.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;

		while (i < chars.length) {
			int key;

			switch (i % 5) {
			case 0:
				key = 105;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 104;
				break;
			case 3:
				key = 90;
				break;
			default:
				key = 21;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
