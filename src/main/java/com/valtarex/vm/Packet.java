package com.valtarex.vm;

/**
 * Base of the wire packets: the raw bytes in a DSData, a header and a length field in it.
 */
public abstract class Packet
{
	protected DSData m_dsData;
	protected int m_nHeaderSize;
	protected int m_nLengthOffset;
	protected int m_nLengthSize;

	public Packet(DSData dsData, int nHeaderSize, int nLengthOffset, int nLengthSize)
	{
		m_dsData = dsData;
		m_nHeaderSize = nHeaderSize;
		m_nLengthOffset = nLengthOffset;
		m_nLengthSize = nLengthSize;
	}

	public abstract void setPacketRecognizablePattern(byte[] pattern);

	/**
	 * The packet's length as its length field gives it (big-endian).
	 */
	public int getLength()
	{
		byte[] data = m_dsData.getData();
		int val = 0;
		for (int i = 0; i < m_nLengthSize; i++)
			val = (val << 8) | (data[m_nLengthOffset + i] & 0xff);
		return val;
	}

	public DSData getDSData()
	{
		return m_dsData;
	}
}
