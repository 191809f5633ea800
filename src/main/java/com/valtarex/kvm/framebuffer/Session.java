package com.valtarex.kvm.framebuffer;

import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import com.valtarex.lib.log.Log;

/**
 * Session holds what the pumps of one connection share: the decoder, the
 * monitor of its threads and the pool of packets.
 * 
 */
public class Session {
	protected Decoder decoder = new Decoder();
	protected Monitor monitor = new Monitor();
	protected PacketPool packetPool = new PacketPool();

	public Decoder getDecoder() {
		return decoder;
	}

	public Monitor getMonitor() {
		return monitor;
	}

	public PacketPool getPacketPool() {
		return packetPool;
	}

	public void trace(String context, Throwable t, String text) {
		Log.trace(context, text, t);
	}

	/**
	 * Decoder passes what the data sources decode on to its callbacks.
	 */
	public static class Decoder implements PumpCallback {
		protected Vector callbacks = new Vector();

		public void addCallback(PumpCallback callback) {
			callbacks.addElement(callback);
		}

		public void onFrame() {
			for (int i = 0; i < callbacks.size(); i++) {
				((PumpCallback) callbacks.get(i)).onFrame();
			}
		}

		public void onRegion(int x, int y, int w, int h) {
			for (int i = 0; i < callbacks.size(); i++) {
				((PumpCallback) callbacks.get(i)).onRegion(x, y, w, h);
			}
		}

		public void onEnd() {
			for (int i = 0; i < callbacks.size(); i++) {
				((PumpCallback) callbacks.get(i)).onEnd();
			}
		}

		public void onPoint(int x, int y) {
			for (int i = 0; i < callbacks.size(); i++) {
				((PumpCallback) callbacks.get(i)).onPoint(x, y);
			}
		}
	}

	/**
	 * Monitor keeps the name each thread of the session registered under.
	 */
	public static class Monitor {
		protected Map threads = new WeakHashMap();

		public synchronized void register(String name) {
			threads.put(Thread.currentThread(), name);
		}
	}

	/**
	 * PacketPool hands out released packets again, by class.
	 */
	public static class PacketPool {
		protected Vector free = new Vector();

		public synchronized Packet obtain(Class t) {
			for (int i = 0; i < free.size(); i++) {
				if (free.get(i).getClass() == t) {
					return (Packet) free.remove(i);
				}
			}
			try {
				return (Packet) t.newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new IllegalArgumentException(ex);
			}
		}

		public synchronized void release(Packet p) {
			free.addElement(p);
		}
	}
}
