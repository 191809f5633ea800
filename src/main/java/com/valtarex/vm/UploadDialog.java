/*
 * Shows the drive's path, a busy progress bar and a status line in a modal dialog. When the window
 * opens, a new thread runs the controller's upload, and the result text is then posted back to the
 * event thread.
 */
package com.valtarex.vm;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import com.valtarex.lib.dialog.EscapeDialog;

/**
 * Uploads a local image file to the appliance as a new server-side image once it shows, and
 * then tells how the upload ended.
 */
public class UploadDialog extends EscapeDialog
{
	final JLabel m_status = new JLabel("Uploading ...");
	private final JProgressBar m_progress = new JProgressBar();

	public UploadDialog(final LocalDrive drive, final JFrameVirtualMedia frame)
	{
		super(frame, drive.getName(), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		m_progress.setIndeterminate(true);
		getContentPane().add(new JLabel(drive.getDescription()), BorderLayout.NORTH);
		getContentPane().add(m_progress, BorderLayout.CENTER);
		getContentPane().add(m_status, BorderLayout.SOUTH);
		pack();
		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// Running the upload off the event thread keeps the dialog responsive, and lets
				// the listener notifications that ImageController queues with invokeLater run
				// while the upload is still going.
				new Thread(new Runnable()
				{
					public void run()
					{
						upload(drive, frame.getMainController().getServerSideImageController());
					}
				}).start();
			}
		});
	}

	private void upload(LocalDrive drive, ImageController controller)
	{
		String szResult;
		try
		{
			szResult = controller.upload(drive) ? "Uploaded." : "The appliance refused the image.";
		}
		catch (IOException e)
		{
			szResult = "The upload failed: " + e.getMessage();
		}
		// The final copy lets the inner Runnable read the result chosen in the try or catch above.
		final String szText = szResult;
		// Swing components are changed only on the event thread, so the bar stops and the status
		// changes there.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_progress.setIndeterminate(false);
				m_status.setText(szText);
			}
		});
	}
}
