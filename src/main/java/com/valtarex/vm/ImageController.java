package com.valtarex.vm;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.valtarex.lib.dialog.EscapeDialog;
import com.valtarex.vm.media.ServerSideImage;

/**
 * The appliance's server-side images: the list its IMAGE_INFO answers build, the dialog that
 * shows it and uploads a local image file as a new image, and the listeners told (on the event
 * thread) when the dialog opens and closes and when an upload starts, goes on and ends.
 */
public class ImageController implements UploadListener
{
	private final ApplianceSession m_session;
	private final List<ServerSideImage> m_images = new CopyOnWriteArrayList<ServerSideImage>();
	private final List<ImageListener> m_dialogListeners = new CopyOnWriteArrayList<ImageListener>();
	private final List<UploadListener> m_uploadListeners = new CopyOnWriteArrayList<UploadListener>();
	private final List<LocalDrive> m_uploadable = new ArrayList<LocalDrive>();
	private volatile JFrameVirtualMedia m_frame;

	EscapeDialog m_dialog;
	final DefaultListModel<ServerSideImage> m_imageList = new DefaultListModel<ServerSideImage>();
	final JComboBox<String> m_localImages = new JComboBox<String>();
	final JButton m_uploadButton = new JButton("Upload");

	ImageController(ApplianceSession session)
	{
		m_session = session;
		m_uploadButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int nIndex = m_localImages.getSelectedIndex();
				if (nIndex >= 0)
					m_frame.showUploadDialog(m_uploadable.get(nIndex));
			}
		});
	}

	void setFrame(JFrameVirtualMedia frame)
	{
		m_frame = frame;
	}

	public void addDialogListener(ImageListener listener)
	{
		m_dialogListeners.add(listener);
	}

	public void addUploadListener(UploadListener listener)
	{
		m_uploadListeners.add(listener);
	}

	public List<ServerSideImage> getImages()
	{
		return m_images;
	}

	/** Asks the appliance for its images; its answers add those not listed yet. */
	public void refresh()
	{
		m_session.requestImageInfo();
	}

	/**
	 * Opens the dialog, or brings it to the front, with the local image files to upload, and asks
	 * the appliance for its images anew.
	 */
	public void showDialog()
	{
		m_localImages.removeAllItems();
		m_uploadable.clear();
		for (int i = 0; i < m_frame.m_localDrives.getDrivesCount(); i++)
		{
			LocalDrive drive = m_frame.m_localDrives.getLocalDriveByIndex(i);
			if (drive.isImgOrIsoFile())
			{
				m_uploadable.add(drive);
				m_localImages.addItem(drive.getDescription());
			}
		}
		if (m_dialog == null)
		{
			m_dialog = new EscapeDialog(m_frame, "Server-side images", false);
			m_dialog.setDefaultCloseOperation(EscapeDialog.DISPOSE_ON_CLOSE);
			JPanel upload = new JPanel();
			upload.add(m_localImages);
			upload.add(m_uploadButton);
			m_dialog.getContentPane().add(new JScrollPane(new JList<ServerSideImage>(m_imageList)), BorderLayout.CENTER);
			m_dialog.getContentPane().add(upload, BorderLayout.SOUTH);
			m_dialog.setSize(520, 300);
			m_dialog.addWindowListener(new WindowAdapter()
			{
				public void windowClosed(WindowEvent e)
				{
					m_dialog = null;
					for (ImageListener listener : m_dialogListeners)
						listener.SSDialogClosed();
				}
			});
			for (ImageListener listener : m_dialogListeners)
				listener.SSDialogOpened();
		}
		refresh();
		m_dialog.setVisible(true);
	}

	/** An image the appliance told of: listed unless its number is listed already. */
	void imageInfo(ServerSideImage image)
	{
		for (ServerSideImage listed : m_images)
			if (listed.getImageNumber() == image.getImageNumber())
				return;
		m_images.add(image);
		changed();
	}

	/** A mapping event: the server-side image with that disk id, if any, keeps its state. */
	void recordMap(int nDisk, boolean bMapped)
	{
		for (ServerSideImage image : m_images)
			if (image.getImageNumber() == nDisk)
			{
				image.setMapped(bMapped);
				changed();
			}
	}

	/** Shows the images anew in the window's table and in the dialog. */
	private void changed()
	{
		if (m_frame != null)
			m_frame.listenerLocalDriveChanged();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				m_imageList.clear();
				for (ServerSideImage image : m_images)
					m_imageList.addElement(image);
			}
		});
	}

	/**
	 * Uploads the drive's image as a new server-side image, telling the upload listeners when it
	 * starts, after each piece and when it ends.
	 * @return whether the appliance took the whole image
	 */
	public boolean upload(LocalDrive drive) throws IOException
	{
		notifyUploadStarted();
		try
		{
			return m_session.uploadImage(drive, this);
		}
		finally
		{
			notifyUploadEnded();
		}
	}

	public void notifyUploadStarted()
	{
		tellUploadListeners(0);
	}

	public void handleUpdateProgress()
	{
		tellUploadListeners(1);
	}

	public void notifyUploadEnded()
	{
		tellUploadListeners(2);
	}

	private void tellUploadListeners(final int nEvent)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				for (UploadListener listener : m_uploadListeners)
				{
					if (nEvent == 0)
						listener.notifyUploadStarted();
					else if (nEvent == 1)
						listener.handleUpdateProgress();
					else
						listener.notifyUploadEnded();
				}
			}
		});
	}
}
