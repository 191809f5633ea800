package com.valtarex.vm;

import java.io.IOException;

import javax.swing.SwingUtilities;

import com.valtarex.lib.log.Log;
import com.valtarex.vm.media.ServerSideImage;
import com.valtarex.vm.media.VirtualMediaListener;

/**
 * The program's controller and start: connects to the appliance while the progress dialog
 * runs, then opens the virtual media window (the full one, or the simple one on --simple). The
 * full window's controller holds its server-side images.
 */
public class VirtualMedia
{
	static final String TRACE_CONTEXT = VirtualMedia.class.getName();
	static final String USAGE = "usage: VirtualMedia HOST PORT [--simple] [--options FILE] [--help-url URL] [--devices DIR]";

	private final ApplianceSession m_session;
	private final ImageController m_imageController;
	private VirtualMediaListener m_listener;

	VirtualMedia(ApplianceSession session)
	{
		m_session = session;
		m_imageController = new ImageController(session);
		session.setImageController(m_imageController);
	}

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

	/**
	 * Opens the full window on a controller of its own, or the simple window.
	 * @return the window
	 */
	static abstractJFrameVM openWindow(final boolean bSimple, final SessionParameters parameters, final LocalDrives localDrives,
			final String szHelpURL, final ApplianceSession session) throws Exception
	{
		final abstractJFrameVM[] frame = new abstractJFrameVM[1];
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				frame[0] = bSimple ? new JFrameVM_Simple(parameters, localDrives, false, szHelpURL)
						: new VirtualMedia(session).newWindow(parameters, localDrives, szHelpURL);
				frame[0].setVisible(true);
				frame[0].init(session);
			}
		});
		return frame[0];
	}

	/** Builds the full window on this controller and asks the appliance for its images. */
	JFrameVirtualMedia newWindow(SessionParameters parameters, LocalDrives localDrives, String szHelpURL)
	{
		JFrameVirtualMedia frame = new JFrameVirtualMedia(this, parameters, localDrives, false, szHelpURL);
		m_listener = frame;
		m_imageController.setFrame(frame);
		m_imageController.refresh();
		return frame;
	}

	public ImageController getServerSideImageController()
	{
		return m_imageController;
	}

	/** The server-side image dialog opened: the window waits with its mounts until it closes. */
	public void SSDialogOpened()
	{
		m_listener.SSDialogOpened();
	}

	public void SSDialogClosed()
	{
		m_listener.SSDialogClosed();
	}

	/** A mapping event the window was told of: a server-side image keeps its new state. */
	public void recordMap(int nDevice, boolean bMapped)
	{
		m_imageController.recordMap(nDevice, bMapped);
	}

	/** The window's Exit: closes the image dialog and releases the mapped server-side images. */
	public void exit()
	{
		if (m_imageController.m_dialog != null)
			m_imageController.m_dialog.dispose();
		for (ServerSideImage image : m_imageController.getImages())
		{
			try
			{
				if (image.isMapped())
					m_session.sendImageUnmap(image);
			}
			catch (IOException e)
			{
				Log.trace(TRACE_CONTEXT, e.getMessage(), e);
			}
		}
	}
}
