package com.valtarex.kvm.framebuffer;

/**
 * Packet is a unit of data queued on a StreamPump.
 * 
 */
public interface Packet {
	/**
	 * @return length in bytes
	 */
	public int getLength();
}
