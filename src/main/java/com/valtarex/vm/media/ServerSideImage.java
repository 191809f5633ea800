package com.valtarex.vm.media;

import com.valtarex.vm.LocalDrive;

/**
 * An image that the appliance keeps and maps itself, as its IMAGE_INFO message tells it. Its
 * number is its disk id on the wire, from the appliance's range above the local drive numbers.
 */
public class ServerSideImage
{
	private final int m_nImageNumber;
	private final String m_szName;
	private final int m_nType;
	private final long m_nSize;
	private boolean m_bSelected = false;
	private boolean m_bMapped = false;

	public ServerSideImage(int nImageNumber, String szName, int nType, long nSize)
	{
		m_nImageNumber = nImageNumber;
		m_szName = szName;
		m_nType = nType;
		m_nSize = nSize;
	}

	public int getImageNumber()
	{
		return m_nImageNumber;
	}

	public String getName()
	{
		return m_szName;
	}

	/** The image's size in bytes. */
	public String getDescription()
	{
		return m_nSize + " bytes";
	}

	/** CD images can only be mapped read only. */
	public boolean isReadOnly()
	{
		return m_nType == LocalDrive.TYPE_CDROM || m_nType == LocalDrive.TYPE_ISO;
	}

	public boolean isSelected()
	{
		return m_bSelected;
	}

	public void setSelected(boolean bSelected)
	{
		m_bSelected = bSelected;
	}

	public boolean isMapped()
	{
		return m_bMapped;
	}

	public void setMapped(boolean bMapped)
	{
		m_bMapped = bMapped;
	}

	public String toString()
	{
		return m_szName + "  " + getDescription();
	}
}
