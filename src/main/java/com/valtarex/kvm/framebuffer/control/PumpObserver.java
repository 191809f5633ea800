package com.valtarex.kvm.framebuffer.control;

import com.valtarex.kvm.framebuffer.DataSource;
import com.valtarex.kvm.framebuffer.StreamPump;

/**
 * PumpObserver is told when a StreamPump starts or stops and when its source
 * changes.
 * 
 */
public interface PumpObserver {
	public void stateChanged(StreamPump pump);

	public void sourceChanged(StreamPump pump, DataSource source);

	public void pumpStopped(StreamPump pump);
}
