package com.valtarex.vm;

/**
 * Redirection states of a drive, as the details tables show them.
 */
public class UfadStream
{
	public static final int STATE_INITIAL = 0;
	public static final int STATE_CONNECT_PENDING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_CONNECT_FAILED = 3;
	public static final int STATE_DISCONNECT_PENDING = 4;
	public static final int STATE_DISCONNECTED = 5;
}
