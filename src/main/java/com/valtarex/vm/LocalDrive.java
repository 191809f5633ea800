package com.valtarex.vm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A drive of this machine lent to the appliance: an image file or a device of the OS.
 * Its blocks are read and written in place.
 */
public class LocalDrive
{
	public static final int TYPE_CDROM = 2;
	public static final int TYPE_FLOPPY = 4;
	public static final int TYPE_ISO = 5;
	public static final int TYPE_IMG = 6;

	private final int m_nType;
	private final File m_file;
	private final int m_nBlockSize;
	private final long m_nBlockCount;
	private final boolean m_bImageFile;
	private int m_nDriveNumber = -1;
	private boolean m_bMapped = false;
	private boolean m_bMappedReadOnly = false;
	private boolean m_bSelected = false;
	private boolean m_bUnmapFromGUI = false;
	private long m_nMappedSince = 0;

	public LocalDrive(int nType, String szPath, int nBlockSize, long nBlockCount, boolean bImageFile)
	{
		m_nType = nType;
		m_file = new File(szPath);
		m_nBlockSize = nBlockSize;
		m_nBlockCount = nBlockCount;
		m_bImageFile = bImageFile;
	}

	public boolean isCdrom()
	{
		return m_nType == TYPE_CDROM || m_nType == TYPE_ISO;
	}

	/**
	 * Reads nCount blocks from nStartBlock; what lies past the end of the medium reads as zeros.
	 */
	public synchronized byte[] read(int nStartBlock, int nCount) throws IOException
	{
		byte[] data = new byte[nCount * m_nBlockSize];
		RandomAccessFile raf = new RandomAccessFile(m_file, "r");
		try
		{
			raf.seek((long) nStartBlock * m_nBlockSize);
			int nRead = 0;
			while (nRead < data.length)
			{
				int n = raf.read(data, nRead, data.length - nRead);
				if (n < 0)
					break;
				nRead += n;
			}
		}
		finally
		{
			raf.close();
		}
		return data;
	}

	/**
	 * Writes the blocks at nStartBlock; false when the drive is mapped read only or cannot be written.
	 */
	public synchronized boolean write(int nStartBlock, byte[] data) throws IOException
	{
		if (m_bMappedReadOnly || isReadOnly())
			return false;
		RandomAccessFile raf = new RandomAccessFile(m_file, "rw");
		try
		{
			raf.seek((long) nStartBlock * m_nBlockSize);
			raf.write(data);
		}
		finally
		{
			raf.close();
		}
		return true;
	}

	public int getType()
	{
		return m_nType;
	}

	public int getBlockSize()
	{
		return m_nBlockSize;
	}

	public long getBlockCount()
	{
		return m_nBlockCount;
	}

	public String getName()
	{
		return m_file.getName();
	}

	public String getFriendlyName()
	{
		return getName();
	}

	public String getUniqueName()
	{
		return m_file.getAbsolutePath();
	}

	public String getDescription()
	{
		return m_file.getAbsolutePath();
	}

	public String getComments()
	{
		return getDescription();
	}

	public boolean isImgOrIsoFile()
	{
		return m_bImageFile;
	}

	/** CD media, and files this user may not write, are read only. */
	public boolean isReadOnly()
	{
		return isCdrom() || !m_file.canWrite();
	}

	public int getDriveNumber()
	{
		return m_nDriveNumber;
	}

	void setDriveNumber(int nDriveNumber)
	{
		m_nDriveNumber = nDriveNumber;
	}

	/** The appliance's index of the mapped drive, -1 while it is not mapped. */
	public int getRemapIndex()
	{
		return m_bMapped ? m_nDriveNumber : -1;
	}

	public boolean isMapped()
	{
		return m_bMapped;
	}

	public boolean isMappedReadOnly()
	{
		return m_bMappedReadOnly;
	}

	synchronized void setMapped(boolean bMapped, boolean bReadOnly)
	{
		m_bMapped = bMapped;
		m_bMappedReadOnly = bReadOnly;
		m_nMappedSince = bMapped ? System.currentTimeMillis() : 0;
	}

	/** Seconds since the drive was mapped, 0 while it is not. */
	public int getMappedTime()
	{
		return m_bMapped ? (int) ((System.currentTimeMillis() - m_nMappedSince) / 1000) : 0;
	}

	public boolean getSelected()
	{
		return m_bSelected;
	}

	public void setSelected(boolean bSelected)
	{
		m_bSelected = bSelected;
	}

	public void setUnmapFromGUI(boolean bUnmapFromGUI)
	{
		m_bUnmapFromGUI = bUnmapFromGUI;
	}
}
