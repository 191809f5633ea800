/*
 * Tests StreamPump, which feeds enqueued packets to an added DataSource on its worker thread. The
 * scripted Source returns one step per process call: -4 finishes the current packet, other
 * non-negative steps count as units of time, and -1 ends the stream. An observer counts state
 * changes and stops, and each test waits on the Source's latch before checking the counters. It
 * checks packet and byte counts, elapsed time, stopping, and that an exception from process does
 * not stop the pump.
 */
package com.valtarex.kvm.framebuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.valtarex.kvm.framebuffer.control.PumpObserver;

public class StreamPumpTest {
	public static class Pkt implements Packet {
		int length;

		public int getLength() {
			return length;
		}
	}

	/** Takes each packet in a set number of steps: a step reports units, the last -4. */
	static class Source extends DataSource {
		final List<Packet> seen = new ArrayList<Packet>();
		final CountDownLatch done;
		int step;
		int[] steps;

		/**
		 * The latch counts down once per finished packet; steps is the script that process cycles
		 * through.
		 */
		Source(int packets, int... steps) {
			done = new CountDownLatch(packets);
			this.steps = steps;
		}

		public int process() throws Exception {
			// The modulo repeats the script: with steps {5, -4} the calls return 5, -4, 5, -4 and
			// so on.
			int t = steps[step++ % steps.length];
			if (t == -4) {
				// Records the packet and signals the frame end before releasing the latch, so the
				// assertions after await see both.
				seen.add(pump.getCurrentPacket());
				decoder.onFrame();
				done.countDown();
			}
			return t;
		}

		public long getUnitTime() {
			return 3;
		}

		public DisplayPanel getSink() {
			return null;
		}
	}

	private final StreamPump pump = new StreamPump(new Session());
	private final AtomicInteger stateChanges = new AtomicInteger();
	private final AtomicInteger stops = new AtomicInteger();

	/**
	 * The observer is added and the source registered before start, so the first state change is
	 * counted. Then the packets are enqueued, and the method waits up to 5 s for every one to
	 * finish.
	 */
	private Source run(Source source, int... lengths) throws InterruptedException {
		pump.listeners.add(new PumpObserver() {
			public void stateChanged(StreamPump p) {
				stateChanges.incrementAndGet();
			}

			public void sourceChanged(StreamPump p, DataSource ds) {
			}

			public void pumpStopped(StreamPump p) {
				stops.incrementAndGet();
			}
		});
		pump.addSource(source);
		pump.start();
		for (int length : lengths) {
			Pkt p = new Pkt();
			p.length = length;
			pump.enqueue(p);
		}
		assertTrue(source.done.await(5, TimeUnit.SECONDS));
		return source;
	}

	private void stopAndJoin() throws InterruptedException {
		pump.stop();
		// Bounded join, so a worker that does not stop fails the test instead of hanging it.
		pump.worker.join(5000);
		assertTrue(pump.isStopped());
	}

	@Test
	public void runsQueuedPacketsThroughItsSource() throws Exception {
		Source source = run(new Source(3, -4), 10, 20, 30);
		int started = stateChanges.get();

		assertEquals(3, source.seen.size());
		assertEquals(3, pump.getCount());
		assertEquals(3, pump.getPacketCount());
		// Three packets of 10, 20 and 30 bytes give 60 bytes read.
		assertEquals(60, pump.getBytesRead());
		// The handler resolved for Pkt is the same object as the first packet the source saw.
		assertSame(source.seen.get(0), pump.resolveHandler(Pkt.class));
		assertTrue(started > 0);

		stopAndJoin();
		// Stopping adds no state change and fires exactly one stop callback.
		assertEquals(started, stateChanges.get());
		assertEquals(1, stops.get());
	}

	@Test
	public void unitsAddUpTheElapsedTime() throws Exception {
		run(new Source(1, 5, -4), 10);

		// One step of 5 units times the unit time of 3 gives 15.
		assertEquals(15, pump.getElapsed());
		stopAndJoin();
	}

	@Test
	public void endOfStreamStopsThePump() throws Exception {
		// With zero packets expected the latch is already open, so run returns at once and the -1
		// step is left to stop the pump.
		run(new Source(0, -1), 10);

		pump.worker.join(5000);
		assertTrue(pump.isStopped());
		assertEquals(1, stops.get());
	}

	@Test
	public void otherErrorsLeaveThePumpRunning() throws Exception {
		Source source = new Source(1, -4) {
			public int process() throws Exception {
				// The first call throws and leaves step at 1, so super.process then reads steps[1
				// % 1], the -4 that finishes the packet.
				if (step++ == 0) {
					throw new IllegalStateException();
				}
				return super.process();
			}
		};
		run(source, 10);

		// The packet is still counted although the first process call threw.
		assertEquals(1, pump.getCount());
		stopAndJoin();
	}
}
