package com.valtarex.vm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.valtarex.lib.exception.ExecutionException;

/**
 * The drives this client can lend: the floppy and CD-ROM devices found in the device folder,
 * and the image files the user adds. A drive's number is its index here and its disk id on the wire.
 */
public class LocalDrives
{
	private final List<LocalDrive> m_drives = new ArrayList<LocalDrive>();
	private final File m_deviceFolder;
	private abstractJFrameVM m_listener;

	public LocalDrives(String szDeviceFolder)
	{
		m_deviceFolder = szDeviceFolder == null ? null : new File(szDeviceFolder);
		scanDevices();
	}

	void setListener(abstractJFrameVM listener)
	{
		m_listener = listener;
	}

	/**
	 * Adds the floppy (fd*) and CD-ROM (sr*, cdrom*) devices of the device folder not yet listed.
	 * @return whether a drive was added
	 */
	synchronized boolean scanDevices()
	{
		File[] files = m_deviceFolder == null ? null : m_deviceFolder.listFiles();
		if (files == null)
			return false;
		java.util.Arrays.sort(files);
		boolean bAdded = false;
		for (File file : files)
		{
			String szName = file.getName();
			boolean bFloppy = szName.matches("fd[0-9]+");
			if ((bFloppy || szName.matches("(sr|cdrom)[0-9]*")) && !isFileAlreadyInList(file.getAbsolutePath()))
			{
				int nBlockSize = bFloppy ? 512 : 2048;
				add(new LocalDrive(bFloppy ? LocalDrive.TYPE_FLOPPY : LocalDrive.TYPE_CDROM,
						file.getAbsolutePath(), nBlockSize, file.length() / nBlockSize, false));
				bAdded = true;
			}
		}
		return bAdded;
	}

	private void add(LocalDrive drive)
	{
		drive.setDriveNumber(m_drives.size());
		m_drives.add(drive);
	}

	/**
	 * Adds an image file as a drive of the given type (5: CD image, 6: floppy image).
	 */
	public void addDriveFromImageFile(int nDriveType, String szPath, int nBlockSize, long nBlockCount)
		throws ExecutionException
	{
		File file = new File(szPath);
		synchronized (this)
		{
			if (!file.isFile() || !file.canRead())
				throw new ExecutionException(szPath);
			if (isFileAlreadyInList(file.getAbsolutePath()))
				throw new ExecutionException(szPath);
			add(new LocalDrive(nDriveType, file.getAbsolutePath(), nBlockSize, nBlockCount, true));
		}
		if (m_listener != null)
			m_listener.listenerLocalDriveAdded();
	}

	public synchronized boolean isFileAlreadyInList(String szPath)
	{
		for (LocalDrive drive : m_drives)
			if (drive.getUniqueName().equals(new File(szPath).getAbsolutePath()))
				return true;
		return false;
	}

	public synchronized int getDrivesCount()
	{
		return m_drives.size();
	}

	public int getNumberLocalDrives()
	{
		return getDrivesCount();
	}

	public synchronized LocalDrive getLocalDriveByIndex(int nIndex)
	{
		return nIndex >= 0 && nIndex < m_drives.size() ? m_drives.get(nIndex) : null;
	}

	public synchronized int getIndexOfLocalDrive(LocalDrive drive)
	{
		return m_drives.indexOf(drive);
	}

	/** The drive mapped under the appliance's drive number, or null. */
	public synchronized LocalDrive getRemoteDriveToLocalDriveMapping(int nRemoteDrive)
	{
		LocalDrive drive = getLocalDriveByIndex(nRemoteDrive);
		return drive != null && drive.isMapped() ? drive : null;
	}

	public synchronized int getNumberOfMappedDrives()
	{
		int n = 0;
		for (LocalDrive drive : m_drives)
			if (drive.isMapped())
				n++;
		return n;
	}

	public synchronized boolean isDriveMappedByName(String szUniqueName)
	{
		for (LocalDrive drive : m_drives)
			if (drive.isMapped() && drive.getUniqueName().equals(szUniqueName))
				return true;
		return false;
	}

	/** The CD-ROM drives and CD images, in drive order. */
	public synchronized int getCdromDrivesCount()
	{
		return listOfKind(true).size();
	}

	public synchronized LocalDrive getCdromDrive(int nIndex)
	{
		return listOfKind(true).get(nIndex);
	}

	/** The floppy and removable drives and floppy images, in drive order. */
	public synchronized int getFdcDrivesCount()
	{
		return listOfKind(false).size();
	}

	public synchronized LocalDrive getFdcDrive(int nIndex)
	{
		return listOfKind(false).get(nIndex);
	}

	private List<LocalDrive> listOfKind(boolean bCdrom)
	{
		List<LocalDrive> list = new ArrayList<LocalDrive>();
		for (LocalDrive drive : m_drives)
			if (drive.isCdrom() == bCdrom)
				list.add(drive);
		return list;
	}
}
