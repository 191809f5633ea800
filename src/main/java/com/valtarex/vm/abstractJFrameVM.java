package com.valtarex.vm;

import javax.swing.JFrame;

import com.valtarex.lib.process.Settings;

/**
 * What both virtual media windows share: the session, the drives, the start's parameters
 * and the events the session tells them of.
 */
public abstract class abstractJFrameVM extends JFrame
{
	/** Resources for localized text */
	static final Settings Res = Settings.getInstance("");

	/** A switch that nothing sets. */
	public static boolean controlFlag;

	protected ApplianceSession m_applianceSession;
	protected LocalDrives m_localDrives;
	protected SessionParameters m_sessionParameters;
	protected String m_szHelpURL;

	public abstract void init(ApplianceSession applianceSession);

	public abstract boolean closeWindow();

	public abstract void listenerDiskMapping(int nDriveIndex, int nDriveType, boolean bMapped);

	public abstract void listenerLocalDriveAdded();

	public abstract void listenerLocalDriveRemoved(int nDriveIndex, boolean bMapped);

	public abstract void listenerLocalDriveRemoved();

	public abstract void listenerLocalDriveChanged();

	public abstract void setReadOnly(int nDriveIndex);

	public abstract void setReadWrite(int nDriveIndex);

	public abstract void setReserveEnabled(boolean bEnabled);

	public abstract void setLockState(boolean bState);
}
