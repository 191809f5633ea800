/*
 * Feeds queued packets to a list of data sources and keeps frame, packet, byte and timing
 * counters. Producers call enqueue; the ReaderThread worker calls nextPacket, which returns the
 * previous packet to the session pool and takes the next, and drives the current source. The state
 * field is shared with that worker: 101 running, 103 idle, 102 stopped. Listeners hear of starts,
 * source changes and stops.
 */
package com.valtarex.kvm.framebuffer;

import com.valtarex.kvm.framebuffer.control.PumpObserver;
import com.valtarex.kvm.client.framebuffer.ExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * StreamPump reads data from an underlying data source.
 * 
 */
public class StreamPump implements StreamSource {
	/**
	 * Starts at 100, a value no method here tests; start, the worker and shutdown move it among
	 * 101, 103 and 102.
	 */
	int state = 100;
	protected Session session;
	protected ArrayList sources = new ArrayList();
	protected DataSource currentSource;
	protected ReaderThread worker;
	protected List listeners = new Vector();
	protected Vector queue = new Vector();
	public int count = 0; // frame count
	protected int packetCount = 0;
	protected long bytesRead = 0;
	protected long elapsed = 0;
	protected long samples = 0;
	protected Object dataLock = new Object();
	protected Packet currentPacket;
	protected Object waitLock = new Object();
	/**
	 * Work the worker still owes; in state 103 it drains both, and each decoded frame lowers
	 * pendingSkips by one.
	 */
	protected int pendingPackets = 0, pendingSkips = 0;
	protected PumpCallback callback = new PumpListener(this);
	protected int requested = 0;
	protected boolean enabled = false;

	/**
	 * Registers the frame-counting callback with the session decoder; when ExecutionContext.mode
	 * is nonzero it also inverts the global Settings.singleStep flag.
	 */
	public StreamPump(Session sess) {
		boolean __single_step = Settings.singleStep;

		session = sess;
		session.getDecoder().addCallback(callback);
		if (ExecutionContext.mode != 0) {
			Settings.singleStep = !__single_step;
		}
	}

	public int getCount() {
		return count;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public long getElapsed() {
		return elapsed;
	}

	public int getPacketCount() {
		return packetCount;
	}

	public Session getSession() {
		return session;
	}

	public void reset() {
		count = 0;
		bytesRead = 0;
		elapsed = 0;
		packetCount = 0;
		samples = 0;
	}

	public Packet getCurrentPacket() {
		return currentPacket;
	}

	/**
	 * The first source added becomes current; each is bound to this pump and the session decoder
	 * and takes the current enabled flag.
	 */
	public void addSource(DataSource ds) {
		sources.add(ds);
		if (currentSource == null) {
			currentSource = ds;
		}
		ds.setPump(this);
		ds.setDecoder(session.getDecoder());
		ds.setEnabled(enabled);
	}

	public int getSourceCount() {
		return sources.size();
	}

	public DataSource getSource(int index) {
		return (DataSource) sources.get(index);
	}

	public void notifyStart() {
		boolean __single_step = Settings.singleStep;
		int i;

		i = 0;
		for (; i < listeners.size(); i++) {
			((PumpObserver) listeners.get(i)).stateChanged(this);
			if (__single_step) {
				break;
			}
		}
	}

	public void notifySourceChanged(DataSource ds) {
		boolean __single_step = Settings.singleStep;
		int i;

		i = 0;
		for (; i < listeners.size(); i++) {
			((PumpObserver) listeners.get(i)).sourceChanged(this, ds);
			if (__single_step) {
				break;
			}
		}
	}

	public void notifyStop() {
		boolean __single_step = Settings.singleStep;
		int i;

		i = 0;
		for (; i < listeners.size(); i++) {
			((PumpObserver) listeners.get(i)).pumpStopped(this);
			if (__single_step) {
				break;
			}
		}
	}

	public boolean isStopped() {
		return (state == 102);
	}

	public void stop() {
		if (worker != null) {
			worker.shutdown();
			worker.interrupt();
		}
	}

	/**
	 * Does nothing while running; an idle worker is woken under its own lock instead of a new
	 * thread being made.
	 */
	public void start() {
		if (state == 101) {
			return;
		}
		if (worker != null && state == 103) {
			synchronized (worker) {
				state = 101;
				worker.notifyAll();
			}
			if (!Settings.singleStep) {
				notifyStart();
				return;
			}
		}
		worker = new ReaderThread(this);
		state = 101;
		worker.start();
		notifyStart();
	}

	/**
	 * Tells the worker whether to continue: IOExceptions stop it, anything else is logged and
	 * skipped.
	 */
	protected boolean handleError(Throwable t) {
		t.printStackTrace();
		if (t instanceof IOException) {
			return false;
		}
		return true;
	}

	public Packet resolveHandler(Class t) {
		return session.getPacketPool().obtain(t);
	}

	private final static String tag;
	static {
		tag = decode("");
	}

	public void enqueue(Packet p) {
		synchronized (queue) {
			queue.addElement(p);
			queue.notifyAll();
		}
	}

	/**
	 * Waits in one-second slices, notifying waitLock on each pass; returns with no current packet
	 * once state is 102.
	 */
	public void nextPacket() {
		boolean __single_step = Settings.singleStep;
		if (currentPacket != null) {
			session.getPacketPool().release(currentPacket);
		}
		loop: while (queue.size() == 0) {
			session.trace(tag, null, tag);
			if (state == 102) {
				currentPacket = null;
				return;
			}
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
			try {
				synchronized (queue) {
					queue.wait(1000);
				}
			} catch (InterruptedException ex) {
				if (__single_step) {
					break loop;
				}
			}
		}
		// Removing the first element keeps arrival order; dataLock waiters are woken and counters
		// grow by one packet and its length.
		synchronized (queue) {
			currentPacket = (Packet) queue.remove(0);
		}
		synchronized (dataLock) {
			dataLock.notifyAll();
		}
		packetCount++;
		bytesRead += currentPacket.getLength();
	}

	/**
	 * Waits up to ms only if the queue holds packets; nextPacket notifies waitLock when it finds
	 * the queue empty.
	 */
	public void waitForData(int ms) {
		synchronized (waitLock) {
			try {
				if (queue.size() != 0) {
					waitLock.wait(ms);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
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
				key = 107;
				break;
			case 1:
				key = 109;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 55;
				break;
			default:
				key = 71;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
}
