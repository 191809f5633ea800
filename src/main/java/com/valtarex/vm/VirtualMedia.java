package com.valtarex.vm;

import java.io.IOException;

import javax.swing.SwingUtilities;

import com.valtarex.lib.log.Log;

/**
 * The program's controller and start: connects to the appliance while the progress dialog
 * runs, then opens the virtual media window.
 */
public class VirtualMedia
{
	static final String TRACE_CONTEXT = VirtualMedia.class.getName();
	static final String USAGE = "usage: VirtualMedia HOST PORT [--simple] [--options FILE] [--help-url URL] [--devices DIR]";

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2)
		{
			System.err.println(USAGE);
			System.exit(2);
		}
		final SessionParameters parameters = new SessionParameters();
		parameters.m_szHost = args[0];
		parameters.m_nPort = Integer.parseInt(args[1]);
		parameters.m_szTitle = args[0];
		boolean bSimple = false;
		String szHelpURL = "";
		String szDevices = "/dev";
		for (int i = 2; i < args.length; i++)
		{
			if (args[i].equals("--simple"))
				bSimple = true;
			else if (args[i].equals("--options") && i + 1 < args.length)
				OptionsFile.load(args[++i]);
			else if (args[i].equals("--help-url") && i + 1 < args.length)
				szHelpURL = args[++i];
			else if (args[i].equals("--devices") && i + 1 < args.length)
				szDevices = args[++i];
			else
			{
				System.err.println(USAGE);
				System.exit(2);
			}
		}

		LocalDrives localDrives = new LocalDrives(szDevices);
		DSPath path = new DSPath(parameters.m_szHost, "", parameters.m_szHost);
		ApplianceSession session = new ApplianceSession(path, parameters.m_szHost, parameters.m_nPort, localDrives, null);
		JDialogProgress dialog = new JDialogProgress(null, parameters.m_szTitle, false, path.getLoginTimeOut());
		if (!login(session, dialog, path.getLoginTimeOut()))
		{
			System.err.println("No session with " + parameters.m_szHost + ":" + parameters.m_nPort);
			System.exit(1);
		}
		openWindow(bSimple, parameters, localDrives, szHelpURL, session);
	}

	/**
	 * Connects while the progress dialog shows; Cancel, the login time-out or a failed
	 * connection end the try.
	 * @return whether the session runs
	 */
	static boolean login(final ApplianceSession session, JDialogProgress dialog, final int nTimeoutSeconds)
	{
		final IOException[] failure = new IOException[1];
		dialog.setVisible(true);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					session.connect(nTimeoutSeconds * 1000);
				}
				catch (IOException e)
				{
					Log.info(TRACE_CONTEXT, e.toString());
					failure[0] = e;
				}
			}
		}).start();
		while (!session.isSessionRunning() && failure[0] == null && !dialog.wasCancelHit() && !dialog.isLoginTimeOut())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		dialog.setCloseFlag();
		dialog.terminate();
		if (session.isSessionRunning())
			return true;
		session.terminate();
		return false;
	}

	static void openWindow(final boolean bSimple, final SessionParameters parameters, final LocalDrives localDrives,
			final String szHelpURL, final ApplianceSession session) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				abstractJFrameVM frame = new JFrameVM_Simple(parameters, localDrives, false, szHelpURL);
				frame.setVisible(true);
				frame.init(session);
			}
		});
	}
}
