/*
 * Creates fd0 and sr0 files in a temporary directory, builds the local drives from that directory,
 * logs into a FakeAppliance, and drives the simple window's Browse and Connect buttons on the
 * event thread. The window subclass records the thread of its first refresh. Browsing adds one
 * image to each table, and connecting row 1 of each table must request disk ids 2 and 3, showing
 * that row index and drive number differ.
 */
package com.valtarex.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Browse in the simple window, with devices listed first so that table rows and drive numbers differ.
 */
public class SimpleWindowTest
{
	FakeAppliance appliance;
	File devices;
	ApplianceSession session;
	JFrameVM_Simple window;
	/**
	 * Stays null until the first refresh. It is written on whatever thread calls refresh and read
	 * by the test thread, hence volatile.
	 */
	volatile Boolean refreshedOnEventThread;

	@Before
	public void setUp() throws Exception
	{
		devices = Files.createTempDirectory("dev").toFile();
		Files.write(new File(devices, "fd0").toPath(), new byte[1024]);
		Files.write(new File(devices, "sr0").toPath(), new byte[4096]);
		LocalDrives drives = new LocalDrives(devices.getPath());
		appliance = new FakeAppliance();
		session = appliance.login(drives);
		window = new JFrameVM_Simple(new SessionParameters(), drives, false, "")
		{
			public void refresh()
			{
				// Only the first call is recorded; later refreshes leave the value alone.
				if (refreshedOnEventThread == null)
					refreshedOnEventThread = SwingUtilities.isEventDispatchThread();
				super.refresh();
			}
		};
		window.init(session);
	}

	@After
	public void tearDown() throws Exception
	{
		session.terminate();
		window.dispose();
		appliance.close();
	}

	/**
	 * Searches the component tree depth-first and returns the first JFileChooser found, or null.
	 */
	static JFileChooser findChooser(Component component)
	{
		if (component instanceof JFileChooser)
			return (JFileChooser) component;
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
			{
				JFileChooser chooser = findChooser(child);
				if (chooser != null)
					return chooser;
			}
		return null;
	}

	/** Clicks Browse and picks the file in the chooser it opens. */
	void browse(final JButton button, File file) throws Exception
	{
		// The click is queued rather than waited for, since the handler may not return while its
		// chooser is open, and the test thread must stay free to find the chooser.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				button.doClick();
			}
		});
		final JFileChooser[] chooser = new JFileChooser[1];
		SessionTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Keeps the chooser from the first showing window that contains one.
				for (Window w : Window.getWindows())
					if (w.isShowing() && chooser[0] == null)
						chooser[0] = findChooser(w);
				return chooser[0] != null;
			}
		});
		chooser[0].setSelectedFile(file);
		chooser[0].approveSelection();
	}

	/** Selects the row, clicks the table's Connect button, and returns the disk id the appliance is asked to map. */
	int connect(final JButton button, final javax.swing.JTable table, final int row) throws Exception
	{
		// Ticks column 0 of the row and clicks on the event thread. Waiting for both means the
		// next packet received is the request this click caused.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				table.getModel().setValueAt(Boolean.TRUE, row, 0);
				button.doClick();
			}
		});
		return appliance.receive(PacketAVMP.PACKET_TYPE_VDISK_REQUEST2).getDiskId();
	}

	@Test
	public void theStartingRefreshRunsOnTheEventThread() throws Exception
	{
		SessionTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return refreshedOnEventThread != null;
			}
		});
		assertTrue(refreshedOnEventThread);
	}

	@Test
	public void imagesAddedByBrowseLandInTheirTablesAndMapTheirDrive() throws Exception
	{
		File iso = File.createTempFile("cdrom", ".iso");
		File img = File.createTempFile("floppy", ".img");
		Files.write(iso.toPath(), new byte[4 * 2048]);
		Files.write(img.toPath(), new byte[4 * 512]);
		assertTrue(SwingUtilities.isDescendingFrom(window.m_cdDvdBrowseButton, window));
		assertTrue(SwingUtilities.isDescendingFrom(window.m_floppyBrowseButton, window));
		browse(window.m_cdDvdBrowseButton, iso);
		browse(window.m_floppyBrowseButton, img);
		SessionTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Each table must hold its device plus the new image, and the detail view must
				// list all four drives.
				return window.m_cdDvdTable.getRowCount() == 2 && window.m_floppyDevicesTable.getRowCount() == 2
						&& window.jTableDetailView.getRowCount() == 4;
			}
		});
		assertEquals(iso.getAbsolutePath(), window.m_cdDvdTable.getModel().getValueAt(1, 2));
		assertEquals(img.getAbsolutePath(), window.m_floppyDevicesTable.getModel().getValueAt(1, 2));

		// Both images sit at row 1 of their tables, but were added after the two devices, so they
		// get disk ids 2 and 3.
		assertEquals(2, connect(window.m_cdDvdConnectButton, window.m_cdDvdTable, 1));
		assertEquals(3, connect(window.m_floppyConnectButton, window.m_floppyDevicesTable, 1));
		iso.delete();
		img.delete();
	}
}
