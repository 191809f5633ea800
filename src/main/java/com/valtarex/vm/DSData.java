package com.valtarex.vm;

/**
 * A byte buffer that holds one packet, with the number of bytes in use.
 */
public class DSData
{
	private byte[] m_data;
	private int m_nUsedLength;

	public DSData(int nSize)
	{
		this(new byte[nSize], 0);
	}

	public DSData(byte[] data, int nUsedLength)
	{
		m_data = data;
		m_nUsedLength = nUsedLength;
	}

	public byte[] getData()
	{
		return m_data;
	}

	public void setData(byte[] data)
	{
		m_data = data;
	}

	public int getUsedLength()
	{
		return m_nUsedLength;
	}

	public void setUsedLength(int nLength)
	{
		m_nUsedLength = nLength;
	}
}
