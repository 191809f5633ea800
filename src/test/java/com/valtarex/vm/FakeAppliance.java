package com.valtarex.vm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A loopback peer for the tests: accepts the client and trades PDUs with it through PacketAVMP.
 */
class FakeAppliance
{
	final ServerSocket server;
	Socket socket;
	DataInputStream in;
	OutputStream out;

	FakeAppliance() throws IOException
	{
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
	}

	int port()
	{
		return server.getLocalPort();
	}

	void accept() throws IOException
	{
		socket = server.accept();
		socket.setSoTimeout(5000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	PacketAVMP receive() throws IOException
	{
		byte[] data = new byte[64 * 1024];
		in.readFully(data, 0, 8);
		int length = new PacketAVMP(new DSData(data, 8)).getLength();
		in.readFully(data, 8, length - 8);
		return new PacketAVMP(new DSData(data, length));
	}

	/** The next PDU of the given type; others are passed over. */
	PacketAVMP receive(int type) throws IOException
	{
		PacketAVMP packet;
		do
			packet = receive();
		while (packet.getMessageType() != type);
		return packet;
	}

	void send(PacketAVMP packet) throws IOException
	{
		DSData data = packet.getDSData();
		out.write(data.getData(), 0, data.getUsedLength());
		out.flush();
	}

	/** A PDU with a 32-bit field at offset 12 (start block, status or option id). */
	void send(int type, int disk, int field) throws IOException
	{
		PacketAVMP packet = ApplianceSession.newPacket(type, 16, disk);
		packet.setClientStatus(field);
		send(packet);
	}

	/** Accepts the client that login connects, and answers its disk info request. */
	ApplianceSession login(LocalDrives drives) throws Exception
	{
		final ApplianceSession session = new ApplianceSession(new DSPath("127.0.0.1", "", "fake"), "127.0.0.1",
				port(), drives, null);
		final boolean[] running = new boolean[1];
		Thread client = new Thread(new Runnable()
		{
			public void run()
			{
				running[0] = VirtualMedia.login(session, new JDialogProgress(null, "", false, 10), 10);
			}
		});
		client.start();
		accept();
		receive(PacketAVMP.PACKET_TYPE_GET_VDISK_INFO);
		send(ApplianceSession.newPacket(PacketAVMP.PACKET_TYPE_VDISK_INFO, 12, 0));
		client.join(5000);
		if (!running[0])
			throw new IllegalStateException("login failed");
		return session;
	}

	void close() throws IOException
	{
		if (socket != null)
			socket.close();
		server.close();
	}
}
