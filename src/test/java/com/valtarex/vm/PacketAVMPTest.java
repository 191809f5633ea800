/*
 * Builds PacketAVMP instances through ApplianceSession.newPacket and checks that values written by
 * each setter come back through the matching getters, or at fixed offsets of the packet's raw byte
 * array. The tests cover disk request, disconnect, read data, configuration option, client status,
 * device count and smart card packets.
 */
package com.valtarex.vm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * PacketAVMP's fields read back as they were set.
 */
public class PacketAVMPTest
{
	/**
	 * Every packet here is created with 0 as the third argument.
	 */
	static PacketAVMP packet(int type, int length)
	{
		return ApplianceSession.newPacket(type, length, 0);
	}

	@Test
	public void headerAndDiskRequestFieldsRoundTrip()
	{
		PacketAVMP p = packet(PacketAVMP.PACKET_TYPE_VDISK_REQUEST2, 26);
		// Disk id 0x1234, start block 0x01020304 and 2880 blocks must read back unchanged, and
		// byte 0 of the raw data must stay 0.
		p.setVDiskRequest2FieldsForFloppy((short) 0x1234, 0x01020304, 2880, true, 512, 0, 6);
		assertEquals(PacketAVMP.PACKET_TYPE_VDISK_REQUEST2, p.getMessageType());
		assertEquals(26, p.getLength());
		assertEquals(0x1234, p.getDiskId());
		assertEquals(0x01020304, p.getDiskStartBlock());
		assertEquals(2880, p.getDiskNumberOfBlocks());
		assertEquals(0, p.getDSData().getData()[0]);

		// The disconnect packet is filled by hand: reason at byte 12 and timeout at byte 14. Byte
		// 13 stays zero, so the status reads 0.
		p = packet(PacketAVMP.PACKET_TYPE_DISCONNECT, 15);
		p.getDSData().getData()[12] = PacketAVMP.PACKET_DISCONNECT_REASON_APPLIANCE_REBOOT;
		p.getDSData().getData()[14] = 30;
		assertEquals(PacketAVMP.PACKET_DISCONNECT_REASON_APPLIANCE_REBOOT, p.getDisconnectReason());
		assertEquals(0, p.getDisconnectStatus());
		assertEquals(30, p.getDisconnectTimeout());
	}

	@Test
	public void readDataGrowsThePacketAndReadsBackAsWriteData()
	{
		byte[] blocks = new byte[1024];
		blocks[0] = 1;
		blocks[1023] = 2;
		// A 20-byte header plus 1024 payload bytes gives a length of 1044, which must be unchanged
		// after the fields are set. getWriteData(512) must return the two 512-byte blocks, first
		// and last byte included.
		PacketAVMP p = packet(PacketAVMP.PACKET_TYPE_VDISK_READ_DATA, 20 + blocks.length);
		p.setVDiskReadDataFields(7, 2, blocks.length, blocks);
		assertEquals(7, p.getDiskStartBlock());
		assertEquals(2, p.getDiskNumberOfBlocks());
		assertEquals(20 + blocks.length, p.getLength());
		assertArrayEquals(blocks, p.getWriteData(512));
	}

	@Test
	public void optionStatusAndCountFields()
	{
		PacketAVMP p = packet(PacketAVMP.PACKET_TYPE_CLIENT_CONFIGURATION_OPTION, 21);
		p.setReserveKVM(true);
		assertEquals(ApplianceSession.OPTION_RESERVE, p.getDeviceConfigOptionID());
		assertEquals(1, p.getDeviceConfigValueByte());
		// Setting the reserve option also leaves the disk id at 0xffff, compared as a short.
		assertEquals((short) 0xffff, p.getDiskId());

		p.setClientStatus(-2);
		assertEquals(-2, p.getDeviceStatus());

		p = packet(PacketAVMP.PACKET_TYPE_SET_DEVICE_COUNT, 16);
		// The counts 1, 2 and 3 land at bytes 14, 13 and 15, so the second argument goes first in
		// the array.
		p.setDeviceCounts(1, 2, 3);
		byte[] data = p.getDSData().getData();
		assertEquals(2, data[13]);
		assertEquals(1, data[14]);
		assertEquals(3, data[15]);
	}

	@Test
	public void smartCardBlockReadsBackAsApdu()
	{
		byte[] apdu = { 0, (byte) 0xa4, 4, 0, 7 };
		PacketAVMP p = packet(PacketAVMP.PACKET_TYPE_VCARD_DATA_BLOCK, 20);
		// A 5-byte APDU is stored in a packet created with length 20 and must read back exactly.
		p.setVDiskSmartCardDataBlockFields(apdu);
		assertArrayEquals(apdu, p.getAPDU());
	}
}
