package com.valtarex.kvm.framebuffer;

/**
 * DataSource decodes the packets of a StreamPump. The caller supplies it.
 * 
 */
public abstract class DataSource {
	protected StreamSource pump;
	protected Session.Decoder decoder;
	protected boolean enabled;

	public void setPump(StreamSource pump) {
		this.pump = pump;
	}

	public void setDecoder(Session.Decoder decoder) {
		this.decoder = decoder;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Process the pump's current packet.
	 * 
	 * @return units of time processed, -4 when done with the packet, -1 at the
	 *         end of the stream
	 */
	public abstract int process() throws Exception;

	/**
	 * @return the time one unit stands for
	 */
	public abstract long getUnitTime();

	/**
	 * @return the panel that shows what this source decodes
	 */
	public abstract DisplayPanel getSink();
}
