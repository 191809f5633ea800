package com.valtarex.kvm.framebuffer;

/**
 * StreamSource hands its data sources the packet to process.
 * 
 */
public interface StreamSource {
	public Packet getCurrentPacket();
}
