package com.valtarex.vm;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.valtarex.lib.dialog.DialogHelper;
import com.valtarex.lib.exception.ExecutionException;
import com.valtarex.lib.log.Log;
import com.valtarex.vm.media.ServerSideImage;

/**
 * The session with the appliance: one TCP connection whose messages are read on a thread of
 * its own. It maps and releases drives, answers the appliance's block reads and writes from the
 * local drives, and tells the window what the appliance does.
 *
 * Server-side image messages (big-endian, after the 12-byte header). An image's disk id is the
 * appliance's number for it, 0x1000 or more, so that it never meets a local drive number.
 *   GET_IMAGE_INFO        no fields; the appliance answers one IMAGE_INFO per image
 *   IMAGE_INFO and IMAGE_CREATE (disk id 0)   UINT32 block count @12, UINT16 block size @16,
 *                         UINT8 drive type @18 (5 CD image, 6 floppy image), UINT8 0 @19,
 *                         the name in UTF-8 from @20 to the end of the PDU
 *   IMAGE_CREATE_STATUS   disk id of the new image; UINT32 status @12 (0: created)
 *   IMAGE_DATA            UINT32 start block @12, UINT32 block count @16, the blocks from @20;
 *                         each piece goes once the DATA_STATUS of the one before has come
 *   DATA_STATUS           UINT32 status @12 (0: stored)
 *   VDISK_REQUEST_IMAGE   UINT8 read only @12 (1: read only); DEVICE_STATUS answers it
 *   VDISK_RELEASE         as for a drive, with the image's disk id
 */
public class ApplianceSession implements Runnable
{
	static final String TRACE_CONTEXT = ApplianceSession.class.getName();

	/** DEVICE_STATUS value of a mapped drive; any other value means not mapped. */
	static final int DEVICE_STATUS_MAPPED = 1;
	/** CLIENT_STATUS values answering a write or a read. */
	static final int CLIENT_STATUS_OK = 0;
	static final int CLIENT_STATUS_REFUSED = 1;
	/** Configuration option that carries the reserve (lock) state. */
	static final int OPTION_RESERVE = 1;

	private static final int HEADER_SIZE = 12;
	/** Bytes of image data in one IMAGE_DATA piece, and how long to wait for its answer. */
	private static final int UPLOAD_PIECE = 32768;
	private static final int UPLOAD_TIMEOUT_SECONDS = 30;

	private final DSPath m_path;
	private final String m_szHost;
	private final int m_nPort;
	private final LocalDrives m_localDrives;
	private final IFaceViewer m_viewer;

	private Socket m_socket;
	private DataInputStream m_in;
	private OutputStream m_out;
	private volatile boolean m_bRunning = false;
	private Component m_parent;
	private volatile abstractJFrameVM m_listener;
	private volatile ImageController m_imageController;
	private final BlockingQueue<PacketAVMP> m_uploadAnswers = new LinkedBlockingQueue<PacketAVMP>();
	private volatile boolean m_bUploading = false;

	public ApplianceSession(DSPath path, String szHost, int nPort, LocalDrives localDrives, IFaceViewer viewer)
	{
		m_path = path;
		m_szHost = szHost;
		m_nPort = nPort;
		m_localDrives = localDrives;
		m_viewer = viewer;
	}

	/**
	 * Opens the connection and asks for the appliance's disk information; the session runs
	 * once the appliance answers.
	 */
	public void connect(int nTimeoutMillis) throws IOException
	{
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(m_szHost, m_nPort), nTimeoutMillis);
		m_socket = socket;
		m_in = new DataInputStream(socket.getInputStream());
		m_out = socket.getOutputStream();
		Thread reader = new Thread(this, TRACE_CONTEXT);
		reader.setDaemon(true);
		reader.start();
		send(newPacket(PacketAVMP.PACKET_TYPE_GET_VDISK_INFO, HEADER_SIZE, 0));
	}

	public boolean isSessionRunning()
	{
		return m_bRunning;
	}

	public DSPath getPath()
	{
		return m_path;
	}

	/** The hosting viewer, or null when the client runs alone. */
	public IFaceViewer getIFaceViewer()
	{
		return m_viewer;
	}

	public void setParent(Component parent)
	{
		m_parent = parent;
	}

	public void registerDiskMappingListener(abstractJFrameVM listener)
	{
		m_listener = listener;
	}

	public void registerLocalDriveChangeListener(abstractJFrameVM listener)
	{
		m_localDrives.setListener(listener);
	}

	/**
	 * Asks the appliance to map the drive; its DEVICE_STATUS answer tells the window.
	 * @return whether the request went out
	 */
	public boolean mapDrive(int nDrive, boolean bReadOnly)
	{
		LocalDrive drive = m_localDrives.getLocalDriveByIndex(nDrive);
		if (drive == null || drive.isMapped() || !m_bRunning)
			return false;
		drive.setMapped(false, bReadOnly);
		PacketAVMP packet = newPacket(PacketAVMP.PACKET_TYPE_VDISK_REQUEST2, 26, nDrive);
		packet.setVDiskRequest2FieldsForFloppy((short) nDrive, 0, (int) drive.getBlockCount(), false,
				drive.getBlockSize(), 0, drive.getType());
		return send(packet);
	}

	/** Asks the appliance to release the drive; its DEVICE_STATUS answer tells the window. */
	public void unmapDrive(int nDrive)
	{
		send(newPacket(PacketAVMP.PACKET_TYPE_VDISK_RELEASE, HEADER_SIZE, nDrive));
	}

	/** Looks for new devices and asks the appliance for its disk information again. */
	public void refreshDriveStatus() throws ExecutionException
	{
		abstractJFrameVM listener = m_listener;
		if (m_localDrives.scanDevices() && listener != null)
			listener.listenerLocalDriveAdded();
		if (!send(newPacket(PacketAVMP.PACKET_TYPE_GET_VDISK_INFO, HEADER_SIZE, 0)))
			throw new ExecutionException(m_szHost);
	}

	public void requestUSBReset()
	{
		send(newPacket(PacketAVMP.PACKET_TYPE_USB_RESET, HEADER_SIZE, 0));
	}

	/** Asks the appliance to reserve (lock) the KVM for this user, or to release it. */
	public void requestLockAction(boolean bReserve)
	{
		PacketAVMP packet = newPacket(PacketAVMP.PACKET_TYPE_CLIENT_CONFIGURATION_OPTION, 21, 0);
		packet.setReserveKVM(bReserve);
		send(packet);
	}

	void setImageController(ImageController imageController)
	{
		m_imageController = imageController;
	}

	/** Asks the appliance for its server-side images; each IMAGE_INFO answer goes to the image controller. */
	public void requestImageInfo()
	{
		send(newPacket(PacketAVMP.PACKET_GET_IMAGE_INFO, HEADER_SIZE, 0));
	}

	/** Asks the appliance to map one of its images; its DEVICE_STATUS answer tells the window. */
	public void sendImageMap(ServerSideImage image, int nImageNumber, boolean bReadOnly)
	{
		Log.trace(TRACE_CONTEXT, image.getName());
		PacketAVMP packet = newPacket(PacketAVMP.PACKET_TYPE_VDISK_REQUEST_IMAGE, 13, nImageNumber);
		packet.getDSData().getData()[12] = (byte) (bReadOnly ? 1 : 0);
		send(packet);
	}

	/** Asks the appliance to release one of its images. */
	public void sendImageUnmap(ServerSideImage image) throws IOException
	{
		if (!send(newPacket(PacketAVMP.PACKET_TYPE_VDISK_RELEASE, HEADER_SIZE, image.getImageNumber())))
			throw new IOException(image.getName());
	}

	public boolean isUserUploadingData()
	{
		return m_bUploading;
	}

	/**
	 * Uploads the drive's blocks as a new server-side image: IMAGE_CREATE, then IMAGE_DATA pieces,
	 * each once the appliance stored the one before; then asks for the images anew.
	 * @return whether the appliance took the whole image
	 */
	boolean uploadImage(LocalDrive drive, UploadListener progress) throws IOException
	{
		m_uploadAnswers.clear();
		m_bUploading = true;
		try
		{
			byte[] name = drive.getName().getBytes(StandardCharsets.UTF_8);
			PacketAVMP create = newPacket(PacketAVMP.PACKET_IMAGE_CREATE, 20 + name.length, 0);
			ByteBuffer.wrap(create.getDSData().getData()).putInt(12, (int) drive.getBlockCount())
					.putShort(16, (short) drive.getBlockSize()).put(18, (byte) drive.getType());
			System.arraycopy(name, 0, create.getDSData().getData(), 20, name.length);
			send(create);
			PacketAVMP answer = awaitUploadAnswer();
			int nImage = answer.getDiskId();
			int nPiece = UPLOAD_PIECE / drive.getBlockSize();
			for (long nBlock = 0; answer.getDeviceStatus() == 0 && nBlock < drive.getBlockCount(); nBlock += nPiece)
			{
				int nCount = (int) Math.min(nPiece, drive.getBlockCount() - nBlock);
				byte[] data = drive.read((int) nBlock, nCount);
				PacketAVMP packet = newPacket(PacketAVMP.PACKET_IMAGE_DATA, 20 + data.length, nImage);
				packet.setVDiskReadDataFields((int) nBlock, nCount, data.length, data);
				send(packet);
				answer = awaitUploadAnswer();
				progress.handleUpdateProgress();
			}
			return answer.getDeviceStatus() == 0;
		}
		finally
		{
			m_bUploading = false;
			requestImageInfo();
		}
	}

	private PacketAVMP awaitUploadAnswer() throws IOException
	{
		try
		{
			PacketAVMP answer = m_uploadAnswers.poll(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (answer == null)
				throw new IOException("The appliance does not answer the upload.");
			return answer;
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
	}

	public void setDeviceCounts(int nCdCount, int nOtherCount, int nFloppyCount)
	{
		PacketAVMP packet = newPacket(PacketAVMP.PACKET_TYPE_SET_DEVICE_COUNT, 16, 0);
		packet.setDeviceCounts(nFloppyCount, nCdCount, nOtherCount);
		send(packet);
	}

	/** Releases the mapped drives and closes the connection; the window is told nothing more. */
	public void terminate()
	{
		m_listener = null;
		for (int i = 0; i < m_localDrives.getDrivesCount(); i++)
			if (m_localDrives.getLocalDriveByIndex(i).isMapped())
				unmapDrive(i);
		m_bRunning = false;
		try
		{
			if (m_socket != null)
				m_socket.close();
		}
		catch (IOException e)
		{
			Log.trace(TRACE_CONTEXT, e.getMessage(), e);
		}
	}

	/** Reads the appliance's messages until the connection ends. */
	public void run()
	{
		try
		{
			while (true)
			{
				byte[] header = new byte[8];
				m_in.readFully(header);
				int nLength = new PacketAVMP(new DSData(header, header.length)).getLength();
				if (nLength < HEADER_SIZE)
					throw new IOException(Integer.toString(nLength));
				byte[] data = new byte[Math.max(nLength, 32)];
				System.arraycopy(header, 0, data, 0, header.length);
				m_in.readFully(data, header.length, nLength - header.length);
				handle(new PacketAVMP(new DSData(data, nLength)));
			}
		}
		catch (IOException e)
		{
			Log.trace(TRACE_CONTEXT, e.getMessage(), e);
		}
		m_bRunning = false;
		for (int i = 0; i < m_localDrives.getDrivesCount(); i++)
			if (m_localDrives.getLocalDriveByIndex(i).isMapped())
				setMapped(i, false);
	}

	void handle(PacketAVMP packet) throws IOException
	{
		int nDrive = packet.getDiskId();
		LocalDrive drive = m_localDrives.getLocalDriveByIndex(nDrive);
		abstractJFrameVM listener = m_listener;
		switch (packet.getMessageType())
		{
			case PacketAVMP.PACKET_TYPE_VDISK_INFO:
				m_bRunning = true;
				break;
			case PacketAVMP.PACKET_TYPE_DEVICE_STATUS:
				if (drive != null)
					setMapped(nDrive, packet.getDeviceStatus() == DEVICE_STATUS_MAPPED);
				else if (m_imageController != null && listener != null)
					listener.listenerDiskMapping(nDrive, 0, packet.getDeviceStatus() == DEVICE_STATUS_MAPPED);
				break;
			case PacketAVMP.PACKET_IMAGE_INFO:
				ByteBuffer info = ByteBuffer.wrap(packet.getDSData().getData());
				ImageController images = m_imageController;
				if (images != null)
					images.imageInfo(new ServerSideImage(nDrive, new String(info.array(), 20, packet.getLength() - 20, StandardCharsets.UTF_8),
							info.get(18), (info.getInt(12) & 0xffffffffL) * (info.getShort(16) & 0xffff)));
				break;
			case PacketAVMP.PACKET_IMAGE_CREATE_STATUS:
			case PacketAVMP.PACKET_DATA_STATUS:
				m_uploadAnswers.add(packet);
				break;
			case PacketAVMP.PACKET_TYPE_VDISK_READ:
				if (drive == null || !drive.isMapped())
				{
					sendClientStatus(nDrive, CLIENT_STATUS_REFUSED);
					break;
				}
				byte[] data = drive.read(packet.getDiskStartBlock(), packet.getDiskNumberOfBlocks());
				PacketAVMP answer = newPacket(PacketAVMP.PACKET_TYPE_VDISK_READ_DATA, 20 + data.length, nDrive);
				answer.setVDiskReadDataFields(packet.getDiskStartBlock(), packet.getDiskNumberOfBlocks(), data.length, data);
				send(answer);
				break;
			case PacketAVMP.PACKET_TYPE_VDISK_WRITE:
				boolean bWritten = drive != null && drive.isMapped()
						&& drive.write(packet.getDiskStartBlock(), packet.getWriteData(drive.getBlockSize()));
				sendClientStatus(nDrive, bWritten ? CLIENT_STATUS_OK : CLIENT_STATUS_REFUSED);
				break;
			case PacketAVMP.PACKET_TYPE_VDISK_REQUEST_RELEASE:
				unmapDrive(nDrive);
				break;
			case PacketAVMP.PACKET_TYPE_DEVICE_CONFIGURATION_OPTION:
				if (packet.getDeviceConfigOptionID() == OPTION_RESERVE && listener != null)
				{
					listener.setReserveEnabled(true);
					listener.setLockState(packet.getDeviceConfigValueByte() != 0);
				}
				break;
			case PacketAVMP.PACKET_TYPE_DISCONNECT:
				tellUser("The appliance ends this session (reason " + packet.getDisconnectReason()
						+ ", status " + packet.getDisconnectStatus() + ") in "
						+ packet.getDisconnectTimeout() + " seconds.");
				break;
			case PacketAVMP.PACKET_TYPE_DISCONNECT_CANCEL:
				tellUser("The appliance no longer ends this session.");
				break;
			default:
				Log.trace(TRACE_CONTEXT, Integer.toHexString(packet.getMessageType()));
				break;
		}
	}

	private void setMapped(int nDrive, boolean bMapped)
	{
		LocalDrive drive = m_localDrives.getLocalDriveByIndex(nDrive);
		drive.setMapped(bMapped, drive.isMappedReadOnly());
		abstractJFrameVM listener = m_listener;
		if (listener == null)
			return;
		listener.listenerDiskMapping(nDrive, drive.getType(), bMapped);
		if (bMapped && drive.isMappedReadOnly())
			listener.setReadOnly(nDrive);
		else if (bMapped)
			listener.setReadWrite(nDrive);
	}

	/** Shows the message on a thread of its own, so that reading goes on while it is open. */
	private void tellUser(final String szMessage)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				DialogHelper.showMessage(m_parent, szMessage);
			}
		}).start();
	}

	private void sendClientStatus(int nDrive, int nStatus)
	{
		PacketAVMP packet = newPacket(PacketAVMP.PACKET_TYPE_CLIENT_STATUS, 16, nDrive);
		packet.setClientStatus(nStatus);
		send(packet);
	}

	static PacketAVMP newPacket(int nType, int nLength, int nDrive)
	{
		PacketAVMP packet = new PacketAVMP(new DSData(Math.max(nLength, 32)));
		packet.setMessageType(nType, nLength);
		packet.setVDiskDiskID((short) nDrive);
		return packet;
	}

	/** @return whether the packet was written */
	boolean send(PacketAVMP packet)
	{
		OutputStream out = m_out;
		if (out == null)
			return false;
		DSData data = packet.getDSData();
		try
		{
			synchronized (out)
			{
				out.write(data.getData(), 0, data.getUsedLength());
				out.flush();
			}
			return true;
		}
		catch (IOException e)
		{
			Log.trace(TRACE_CONTEXT, e.getMessage(), e);
			return false;
		}
	}
}
