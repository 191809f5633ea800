/*
 * Logs an ApplianceSession into a FakeAppliance with one four-block image drive, joins it to a
 * JFrameVM_Simple window, and plays the appliance's side of mapping, reading, writing, releasing
 * and disconnecting. Each helper sends or expects the packets of one exchange, then polls the
 * floppy table model until the window shows the new mapping state. tearDown terminates the session
 * before it disposes the window and closes the appliance.
 */
package com.valtarex.vm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The appliance session joined to the simple window, against a loopback appliance.
 */
public class SessionTest
{
	FakeAppliance appliance;
	File image;
	LocalDrives drives;
	ApplianceSession session;
	JFrameVM_Simple window;

	@Before
	public void setUp() throws Exception
	{
		appliance = new FakeAppliance();
		image = File.createTempFile("floppy", ".img");
		// Block i is filled with 'A' + i, so blocks 0 to 3 hold 'A' to 'D' and a block's bytes
		// show which block was served or left alone.
		byte[] data = new byte[4 * 512];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ('A' + i / 512);
		Files.write(image.toPath(), data);
		drives = new LocalDrives(null);
		// The image is registered as 4 sectors of 512 bytes, which is why map expects a request
		// for 4 blocks.
		drives.addDriveFromImageFile(LocalDrive.TYPE_IMG, image.getPath(), 512, 4);
		session = appliance.login(drives);
		window = new JFrameVM_Simple(new SessionParameters(), drives, false, "");
		window.init(session);
	}

	@After
	public void tearDown() throws Exception
	{
		session.terminate();
		window.dispose();
		appliance.close();
		image.delete();
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 seconds), then asserts once more, so a condition
	 * that never holds fails the test rather than hanging it.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}

	void waitForMapped(final boolean mapped) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				int mappedDrive = ((JFrameVM_Simple.TableModelClient) window.m_floppyDevicesTable.getModel()).getMappedDrive();
				// The window counts as mapped only when the table reports drive 0 as its mapped
				// drive; any other value counts as unmapped.
				return (mappedDrive == 0) == mapped;
			}
		});
	}

	void map(boolean readOnly) throws Exception
	{
		// The session must ask for disk 0 with 4 blocks; the appliance answers
		// DEVICE_STATUS_MAPPED, and the helper waits for the window to catch up.
		assertTrue(session.mapDrive(0, readOnly));
		PacketAVMP request = appliance.receive(PacketAVMP.PACKET_TYPE_VDISK_REQUEST2);
		assertEquals(0, request.getDiskId());
		assertEquals(4, request.getDiskNumberOfBlocks());
		appliance.send(PacketAVMP.PACKET_TYPE_DEVICE_STATUS, 0, ApplianceSession.DEVICE_STATUS_MAPPED);
		waitForMapped(true);
	}

	void unmappedByAppliance() throws Exception
	{
		// Whether the client unmapped or the appliance asked for release, the client must send
		// VDISK_RELEASE for disk 0, and status 0 completes the exchange.
		assertEquals(0, appliance.receive(PacketAVMP.PACKET_TYPE_VDISK_RELEASE).getDiskId());
		appliance.send(PacketAVMP.PACKET_TYPE_DEVICE_STATUS, 0, 0);
		waitForMapped(false);
	}

	/** Sends a write of one block of the letter and answers the client's status. */
	int write(int block, char letter) throws Exception
	{
		byte[] data = new byte[512];
		Arrays.fill(data, (byte) letter);
		PacketAVMP packet = ApplianceSession.newPacket(PacketAVMP.PACKET_TYPE_VDISK_WRITE, 20 + data.length, 0);
		// A write reuses the read-data fields: start block, 1 block, and 512 payload bytes.
		packet.setVDiskReadDataFields(block, 1, data.length, data);
		appliance.send(packet);
		return appliance.receive(PacketAVMP.PACKET_TYPE_CLIENT_STATUS).getDeviceStatus();
	}

	byte[] block(int block) throws Exception
	{
		byte[] data = new byte[512];
		RandomAccessFile raf = new RandomAccessFile(image, "r");
		// Multiplying by 512L keeps the file offset in long arithmetic.
		raf.seek(block * 512L);
		raf.readFully(data);
		raf.close();
		return data;
	}

	@Test
	public void mappedImageAnswersReadsWithItsBytes() throws Exception
	{
		map(false);
		PacketAVMP read = ApplianceSession.newPacket(PacketAVMP.PACKET_TYPE_VDISK_READ, 20, 0);
		// Asks for blocks 1 and 2 with no payload. The answer must carry file bytes 512 up to
		// 1536, the 'B' and 'C' blocks.
		read.setVDiskReadDataFields(1, 2, 0, new byte[0]);
		appliance.send(read);

		PacketAVMP answer = appliance.receive(PacketAVMP.PACKET_TYPE_VDISK_READ_DATA);
		assertEquals(1, answer.getDiskStartBlock());
		assertEquals(2, answer.getDiskNumberOfBlocks());
		byte[] expected = Arrays.copyOfRange(Files.readAllBytes(image.toPath()), 512, 3 * 512);
		assertArrayEquals(expected, answer.getWriteData(512));
	}

	@Test
	public void exitWithAMappedDriveLeavesTheClosedWindowClosed() throws Exception
	{
		map(false);
		// A one-element array lets the anonymous listener count events.
		final int[] changes = new int[1];
		window.jTableDetailView.getModel().addTableModelListener(new TableModelListener()
		{
			public void tableChanged(TableModelEvent e)
			{
				changes[0]++;
			}
		});
		session.terminate();
		window.dispose();
		// Joins each thread named TRACE_CONTEXT for up to 5 seconds, so the drive state and the
		// event count are checked only after those threads have finished.
		for (Thread reader : Thread.getAllStackTraces().keySet())
			if (reader.getName().equals(ApplianceSession.TRACE_CONTEXT))
				reader.join(5000);
		assertFalse(drives.getLocalDriveByIndex(0).isMapped());
		assertEquals(0, changes[0]);
		assertFalse(window.isDisplayable());
	}

	@Test
	public void readOfUnmappedDriveIsRefused() throws Exception
	{
		// No drive has been mapped, so the client must refuse the read.
		appliance.send(PacketAVMP.PACKET_TYPE_VDISK_READ, 0, 0);
		assertEquals(ApplianceSession.CLIENT_STATUS_REFUSED,
				appliance.receive(PacketAVMP.PACKET_TYPE_CLIENT_STATUS).getDeviceStatus());
	}

	@Test
	public void writeReachesWritableImageAndIsRefusedOnReadOnly() throws Exception
	{
		map(false);
		assertEquals(ApplianceSession.CLIENT_STATUS_OK, write(2, 'Z'));
		// Only the last byte of block 2 is checked; it must now be 'Z' in the file.
		assertEquals('Z', block(2)[511]);

		session.unmapDrive(0);
		unmappedByAppliance();
		map(true);
		assertEquals(ApplianceSession.CLIENT_STATUS_REFUSED, write(3, 'Y'));
		// The refused write must leave block 3 with its original 'D'.
		assertEquals('D', block(3)[0]);
	}

	@Test
	public void unmapReleaseAndDisconnectReachTheWindow() throws Exception
	{
		map(false);
		session.unmapDrive(0);
		unmappedByAppliance();

		map(false);
		// A 12-byte release request from the appliance must lead to the same VDISK_RELEASE
		// exchange as an unmap started by the client.
		appliance.send(ApplianceSession.newPacket(PacketAVMP.PACKET_TYPE_VDISK_REQUEST_RELEASE, 12, 0));
		unmappedByAppliance();

		map(false);
		PacketAVMP disconnect = ApplianceSession.newPacket(PacketAVMP.PACKET_TYPE_DISCONNECT, 15, 0);
		disconnect.getDSData().getData()[12] = PacketAVMP.PACKET_DISCONNECT_REASON_IDLE_TIMEOUT;
		appliance.send(disconnect);
		final JDialog[] message = new JDialog[1];
		// The idle-timeout disconnect must open a showing JDialog that is not the progress dialog.
		// The test closes that dialog, then the socket, and expects the drive unmapped and the
		// session stopped.
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && !(w instanceof JDialogProgress))
						message[0] = (JDialog) w;
				return message[0] != null;
			}
		});
		message[0].dispose();
		appliance.socket.close();
		waitForMapped(false);
		assertFalse(session.isSessionRunning());
	}
}
