package com.valtarex.vm;

/***************************************************************************************************
 * A class to build and read the fields inside of the DSRIQ. The data is inside a DSData
 * instance that is a parameter
 * when the constructor is called. The fields are either filled during the creation of the
 * DSRIQ Packet class to
 * be sent or on receipt the data will be read from the DSData field and returned via
 * methods of this class.<BR>
 * <BR>
 <PRE>
 * 
 * Raw DSRIQ Packet (uses DSData):
 * 
 *   byte[4] pattern          offset 0
 *   UINT32  PduSizeInBytes   offset 4
 *   UINT16  MsgType          offset 8
 *   UINT16  DiskId           offset 10
 *   
 *   Disconnect message: reason, status and timeout are single bytes at offsets 12, 13 and 14.
 *       
 </PRE>
 ***************************************************************************************************
 */
public class PacketAVMP extends Packet {

    // lookup strings - so strings can be obfuscated.

    private static final String[] lookupStrings;

    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 11;
                        break;
                    case 2:
                        key = 13;
                        break;
                    case 3:
                        key = 43;
                        break;
                    default:
                        key = 72;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        lookupStrings = decoded;
    }

    // Redirection AVMP Constant Static Fields:

    // Messages from Client to Server
    public static final int PACKET_TYPE_GET_VDISK_INFO = 0x200;

    public static final int PACKET_TYPE_VDISK_REQUEST = 0x210;

    public static final int PACKET_TYPE_VDISK_REQUEST2 = 0x211;

    public static final int PACKET_TYPE_VCARD_REQUEST = 0x213;

    public static final int PACKET_TYPE_VDISK_REQUEST_IMAGE = 0x219;

    // Reserve / Release the Disk interface
    public static final int PACKET_TYPE_VDISK_RELEASE = 0x220;

    // Enable or Disable the Disk interface
    public static final int PACKET_TYPE_VDISK_SET_ENABLE = 0x230;

    public static final int PACKET_TYPE_VDISK_READ_DATA = 0x300;

    public static final int PACKET_TYPE_VCARD_DATA_BLOCK = 0x301;

    public static final int PACKET_TYPE_VDISK_ALTERNATE_TOC_DATA = 0x320;

    // keep alive messages
    public static final int PACKET_TYPE_HEARTBEAT = 0x400;
    public static final int PACKET_TYPE_CLIENT_STATUS = 0x410;
    public static final int PACKET_TYPE_USB_RESET = 0x420;

    // Client Configuration option
    public static final int PACKET_TYPE_CLIENT_CONFIGURATION_OPTION = 0x430;

    // Messages from Server to Client
    public static final int PACKET_TYPE_DISCONNECT = 0x8110;
    public static final int PACKET_TYPE_DISCONNECT_CANCEL = 0x8120;

    public static final int PACKET_TYPE_VDISK_INFO = 0x8200;
    public static final int PACKET_TYPE_VDISK_READ = 0x8300;
    public static final int PACKET_TYPE_VDISK_WRITE = 0x8310;

    public static final int PACKET_TYPE_VCARD_XFER_BLOCK = 0x8301;
    public static final int PACKET_TYPE_DEVICE_STATUS = 0x8410;
    public static final int PACKET_TYPE_VDISK_REQUEST_RELEASE = 0x8240;
    public static final int PACKET_TYPE_SET_DEVICE_COUNT = 0x240;
    public static final int PACKET_SETDEVCOUNT_RESPONSE = 0x8241;

    public static final int PACKET_TYPE_VDISK_GET_ALTERNATE_TOC_DATA = 0x8320;

    // Message for Device Config Options
    public static final int PACKET_TYPE_DEVICE_CONFIGURATION_OPTION = 0x8430;

    // Flags for Disconnect Packet
    public static final byte PACKET_DISCONNECT_REASON_ADMINISTRATOR = 0x00;
    public static final byte PACKET_DISCONNECT_REASON_IDLE_TIMEOUT = 0x01;
    public static final byte PACKET_DISCONNECT_REASON_APPLIANCE_REBOOT = 0x02;
    public static final byte PACKET_DISCONNECT_REASON_DSRIQ_UPGRADE = 0x03;
    public static final byte PACKET_DISCONNECT_REASON_CHANNEL_PREEMPTED_BY_LOCAL_USER = 0x4;
    public static final byte PACKET_DISCONNECT_REASON_KVM_LOCK_KVM_CLOSED = 0x6;

    // Image messages
    public static final int PACKET_GET_IMAGE_INFO = 0x500;
    public static final int PACKET_GET_IMAGE_SPACE = 0x530;
    public static final int PACKET_IMAGE_CREATE = 0x540;
    public static final int PACKET_IMAGE_DELETE = 0x550;
    public static final int PACKET_IMAGE_UPDATE = 0x560;
    public static final int PACKET_IMAGE_DATA = 0x570;
    public static final int PACKET_IMAGE_INFO = 0x8500;
    public static final int PACKET_IMAGE_SPACE = 0x8530;
    public static final int PACKET_IMAGE_CREATE_STATUS = 0x8540;
    public static final int PACKET_DATA_STATUS = 0x8570;

    // General Constants used for this Packet

    // Common Packet Constants
    private static final int PACKET_PRI_HEADER_SIZE = 10;
    private static final int PACKET_PDU_LENGTH_OFFSET = 4;
    private static final int PACKET_TYPE_OFFSET = 8;

    /**
     * Constructor to build packet from raw data
     * 
     * @param dsData
     *            DSData single object having been previously assembled
     */
    public PacketAVMP(DSData dsData) {
        super(dsData, PACKET_PRI_HEADER_SIZE, PACKET_PDU_LENGTH_OFFSET, 4);

        setPacketRecognizablePattern(lookupStrings[1].getBytes());
    }

    /**
     * get the message type of the communication
     * 
     * @return int which is the message type
     */
    public int getMessageType() {
        int val = 0;
        byte[] data = null;

        data = m_dsData.getData();

        val = data[PACKET_TYPE_OFFSET];
        val = val << 8;
        val = val & 0xff00;
        val = val | (data[PACKET_TYPE_OFFSET + 1] & 0xff);

        return val;
    }

    /**
     * get disk id from the packet
     * 
     * @return short disk id
     */
    public short getDiskId() {
        short val = 0;
        byte[] data = null;

        data = m_dsData.getData();

        val = data[PACKET_TYPE_OFFSET + 2];
        val = (short) (val << 8);
        val = (short) (val & 0xff00);
        val = (short) (val | (data[PACKET_TYPE_OFFSET + 3] & 0xff));

        return val;
    }

    /**
     * get the disk start block number
     * 
     * @return int start block number
     */
    public int getDiskStartBlock() {
        int val = 0;
        byte[] data = null;

        data = m_dsData.getData();

        val = data[PACKET_TYPE_OFFSET + 4];
        val = val << 24;

        // need to kill the interpolation of bits for registers setting.
        val = val | ((data[PACKET_TYPE_OFFSET + 5]) << 16 & 0x00ff0000);
        val = val | ((data[PACKET_TYPE_OFFSET + 6]) << 8 & 0x0000ff00);
        val = val | (data[PACKET_TYPE_OFFSET + 7] & 0x000000ff);

        return val;
    }

    /**
     * get the number of blocks in the disk
     * 
     * @return int number of blocks
     */
    public int getDiskNumberOfBlocks() {
        int val = 0;
        byte[] data = null;

        data = m_dsData.getData();

        val = data[PACKET_TYPE_OFFSET + 8];
        val = val << 24;
        // need to kill the interpolation of bits for registers setting.
        val = val | ((data[PACKET_TYPE_OFFSET + 9]) << 16 & 0x00ff0000);
        val = val | ((data[PACKET_TYPE_OFFSET + 10]) << 8 & 0x0000ff00);
        val = val | (data[PACKET_TYPE_OFFSET + 11] & 0x000000ff);

        return val;
    }

    /**
     * get the blocking factor of the disk supported
     * 
     * @return int blocking factor
     */
    public int getDiskBlockingFactor() {
        int val = 0;
        byte[] data = null;

        data = m_dsData.getData();

        val = data[PACKET_TYPE_OFFSET + 12];
        val = val << 24;
        // need to kill the interpolation of bits for registers setting.
        val = val | ((data[PACKET_TYPE_OFFSET + 13]) << 16 & 0x00ff0000);
        val = val | ((data[PACKET_TYPE_OFFSET + 14]) << 8 & 0x0000ff00);
        val = val | (data[PACKET_TYPE_OFFSET + 15] & 0x000000ff);

        return val;
    }

    /**
     * Packet Recognizable Pattern - should stay the same for all communications
     * 
     * @param pattern
     *            format is 4 bytes and will be set as the header of the packet
     */
    @Override
    public void setPacketRecognizablePattern(byte[] pattern) {
        byte[] data = null;

        data = m_dsData.getData();

        System.arraycopy(pattern, 0, data, 0, pattern.length);

    }

    /**
     * Pack the message type and length
     * 
     * @param messageType
     *            message type of communication
     * @param length
     *            of communication
     */
    public void setMessageType(int messageType, int length) {
        byte[] data = null;

        m_dsData.setUsedLength(length);

        data = m_dsData.getData();

        data[PACKET_PDU_LENGTH_OFFSET] = (byte) (length >> 24 & 0x000000ff);
        data[PACKET_PDU_LENGTH_OFFSET + 1] = (byte) (length >> 16 & 0x000000ff);
        data[PACKET_PDU_LENGTH_OFFSET + 2] = (byte) (length >> 8 & 0x000000ff);
        data[PACKET_PDU_LENGTH_OFFSET + 3] = (byte) (length & 0x000000ff);

        data[PACKET_TYPE_OFFSET] = (byte) (messageType >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 1] = (byte) (messageType & 0x000000ff);

        switch (messageType) {
            case PACKET_TYPE_GET_VDISK_INFO:
                data[PACKET_TYPE_OFFSET + 2] = 0;
                data[PACKET_TYPE_OFFSET + 3] = 0;
                break;

            default:
                break;
        }
    }

    /**
     * put disk id in command structure
     * 
     * @param diskID
     *            the id field of the disk
     */
    public void setVDiskDiskID(short diskID) {
        byte[] data = null;

        data = m_dsData.getData();

        data[PACKET_TYPE_OFFSET + 2] = (byte) (diskID >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 3] = (byte) (diskID & 0x000000ff);
    }

    public void setReserveKVM(boolean reserve) {
        byte[] data = null;

        data = m_dsData.getData();

        data[PACKET_TYPE_OFFSET + 2] = (byte) 0xff;

        data[PACKET_TYPE_OFFSET + 3] = (byte) 0xff;

        data[PACKET_TYPE_OFFSET + 4] = 0;
        data[PACKET_TYPE_OFFSET + 5] = 0;
        data[PACKET_TYPE_OFFSET + 6] = 0;
        data[PACKET_TYPE_OFFSET + 7] = 1;
        data[PACKET_TYPE_OFFSET + 8] = 0;
        data[PACKET_TYPE_OFFSET + 9] = 0;
        data[PACKET_TYPE_OFFSET + 10] = 0;
        data[PACKET_TYPE_OFFSET + 11] = 1;
        data[PACKET_TYPE_OFFSET + 12] = (byte) (reserve ? 1 : 0);
    }

    public int getDeviceStatus() {
        byte[] data = null;

        int val = 0;

        data = m_dsData.getData();

        val = data[PACKET_TYPE_OFFSET + 4];
        val = val << 24;
        // need to kill the interpolation of bits for registers setting.
        val = val | ((data[PACKET_TYPE_OFFSET + 5]) << 16 & 0x00ff0000);
        val = val | ((data[PACKET_TYPE_OFFSET + 6]) << 8 & 0x0000ff00);
        val = val | (data[PACKET_TYPE_OFFSET + 7] & 0x000000ff);

        return val;
    }

    public byte getDisconnectReason() {
        return m_dsData.getData()[PACKET_TYPE_OFFSET + 4];
    }

    public byte getDisconnectStatus() {
        return m_dsData.getData()[PACKET_TYPE_OFFSET + 5];
    }

    public byte getDisconnectTimeout() {
        return m_dsData.getData()[PACKET_TYPE_OFFSET + 6];
    }

    public void setClientStatus(int status) {
        byte[] data = null;

        data = m_dsData.getData();

        data[PACKET_TYPE_OFFSET + 4] = (byte) ((status >> 24) & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 5] = (byte) ((status >> 16) & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 6] = (byte) ((status >> 8) & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 7] = (byte) (status & 0x000000ff);
    }

    /**
     * put all the fields into the packet for non-aligned block.
     * 
     * @param diskID
     *            the id field of the disk
     * @param startBlock
     *            the block number of the starting block
     * @param numberOfBlocks
     *            the number of blocks
     * @param buffered
     *            whether the request is buffered
     */
    public void setVDiskRequestFieldsForFloppy(short diskID, int startBlock, int numberOfBlocks,
            boolean buffered) {

        byte[] data = null;

        data = m_dsData.getData();

        data[PACKET_TYPE_OFFSET + 2] = (byte) (diskID >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 3] = (byte) (diskID & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 4] = (byte) (startBlock >> 24 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 5] = (byte) (startBlock >> 16 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 6] = (byte) (startBlock >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 7] = (byte) (startBlock & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 8] = (byte) (numberOfBlocks >> 24 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 9] = (byte) (numberOfBlocks >> 16 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 10] = (byte) (numberOfBlocks >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 11] = (byte) (numberOfBlocks & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 12] = buffered ? (byte) 1 : (byte) 0;
        data[PACKET_TYPE_OFFSET + 13] = numberOfBlocks > 255 ? (byte) 0xff
                : (byte) numberOfBlocks;
        data[PACKET_TYPE_OFFSET + 14] = 0; // reserved
        data[PACKET_TYPE_OFFSET + 15] = 0; // reserved
    }

    /**
     * put all the fields into the packet for non-aligned block.
     * 
     * @param diskID
     *            the id field of the disk
     * @param startBlock
     *            the block number of the starting block
     * @param numberOfBlocks
     *            the number of blocks
     * @param buffered
     *            whether the request is buffered
     * @param blockingFact
     *            each block of the disk is this many bytes
     * @param fieldB
     *            smart card value of FB
     * @param PTSSelectByte
     *            the smart card PTS byte
     */
    public void setVDiskRequest2FieldsForFloppy(short diskID, int startBlock, int numberOfBlocks,
            boolean buffered, int blockingFact, int fieldB, int PTSSelectByte) {
        byte[] data = null;

        data = m_dsData.getData();

        data[PACKET_TYPE_OFFSET + 2] = (byte) (diskID >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 3] = (byte) (diskID & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 4] = (byte) (startBlock >> 24 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 5] = (byte) (startBlock >> 16 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 6] = (byte) (startBlock >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 7] = (byte) (startBlock & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 8] = (byte) (numberOfBlocks >> 24 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 9] = (byte) (numberOfBlocks >> 16 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 10] = (byte) (numberOfBlocks >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 11] = (byte) (numberOfBlocks & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 12] = buffered ? (byte) 1 : (byte) 0;
        data[PACKET_TYPE_OFFSET + 13] = numberOfBlocks > 255 ? (byte) 0xff
                : (byte) numberOfBlocks;
        data[PACKET_TYPE_OFFSET + 14] = (byte) (blockingFact >> 8 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 15] = (byte) (blockingFact & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 16] = (byte) (fieldB & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 17] = (byte) (PTSSelectByte & 0x000000ff);
    }

    /**
     * put all the fields into the packet for block alignment.
     * 
     * @param diskID
     *            the id field of the disk
     * @param startBlock
     *            the block number of the starting block
     * @param numberOfBlocks
     *            the number of blocks
     * @param length
     *            the length of the command data following
     * @param commandData
     *            the real data for the SCSI command
     */
    public void setVDiskRequestFieldsForCd(short diskID, int startBlock, int numberOfBlocks,
            int length,
            byte[] commandData) {
        boolean bControlFlag = abstractJFrameVM.controlFlag;

        byte[] data = null;

        data = m_dsData.getData();

        data[PACKET_TYPE_OFFSET + 2] = (byte) (diskID >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 3] = (byte) (diskID & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 4] = (byte) (startBlock >> 24 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 5] = (byte) (startBlock >> 16 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 6] = (byte) (startBlock >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 7] = (byte) (startBlock & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 8] = (byte) (numberOfBlocks >> 24 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 9] = (byte) (numberOfBlocks >> 16 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 10] = (byte) (numberOfBlocks >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 11] = (byte) (numberOfBlocks & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 12] = (byte) 0x01;
        int i = 0;

        data[PACKET_TYPE_OFFSET + 13] = numberOfBlocks > 255 ? (byte) 0xff
                : (byte) numberOfBlocks;
        data[PACKET_TYPE_OFFSET + 14] = (byte) (length >> 8 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 15] = (byte) (length & 0x000000ff);

        // now to put the data from the SCSI command
        for (i = 0; i < length; i++) {
            data[PACKET_TYPE_OFFSET + 16 + i] = commandData[i];

            if (bControlFlag) {
                break;
            }
        }
    }

    /**
     * put all the fields into the packet for a smart card request.
     * 
     * @param diskID
     *            the id field of the disk
     * @param dataBlock
     *            the smart card data block
     */
    public void setVDiskRequestFieldsForSmartCard(short diskID, byte[] dataBlock) {
        boolean bControlFlag = abstractJFrameVM.controlFlag;
        byte[] data = null;

        data = m_dsData.getData();

        data[PACKET_TYPE_OFFSET + 2] = (byte) (diskID >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 3] = (byte) (diskID & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 4] = (byte) (dataBlock.length >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 5] = (byte) (dataBlock.length & 0x000000ff);

        // the real data follows the fixed length part
        for (int i = 0; i < dataBlock.length; i++) {
            data[PACKET_TYPE_OFFSET + 6 + i] = dataBlock[i];
            if (bControlFlag) {
                break;
            }
        }
    }

    /**
     * put all the fields into the packet for read request.
     * 
     * @param startBlock
     *            the starting block of the transfer
     * @param numberOfBlocks
     *            the number of blocks to read
     * @param length
     *            the length of the data to follow
     * @param commandData
     *            the real data for reading
     */

    public void setVDiskReadDataFields(int startBlock, int numberOfBlocks, int length,
            byte[] commandData) {
        byte[] data = null;

        data = m_dsData.getData();

        if (data.length < (PACKET_TYPE_OFFSET + 12) + length) {
            byte[] tempData = new byte[PACKET_TYPE_OFFSET + 12 + length];
            System.arraycopy(data, 0, tempData, 0, PACKET_TYPE_OFFSET + 12);

            m_dsData.setData(tempData);

            data = tempData;
        }

        data[PACKET_TYPE_OFFSET + 4] = (byte) (startBlock >> 24 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 5] = (byte) (startBlock >> 16 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 6] = (byte) (startBlock >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 7] = (byte) (startBlock & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 8] = (byte) (numberOfBlocks >> 24 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 9] = (byte) (numberOfBlocks >> 16 & 0x000000ff);
        data[PACKET_TYPE_OFFSET + 10] = (byte) (numberOfBlocks >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 11] = (byte) (numberOfBlocks & 0x000000ff);

        System.arraycopy(commandData, 0, data, PACKET_TYPE_OFFSET + 12, length);
    }

    /**
     * get the APDU data out of the packet and return it in an array of bytes.
     * 
     * @return byte array value of the information
     */
    public byte[] getAPDU() {
        byte[] data = null;

        data = m_dsData.getData();

        short length = 0;

        // first two bytes are the length.
        length = data[PACKET_TYPE_OFFSET + 4];
        length = (short) (length << 8);
        length = (short) (length | (data[PACKET_TYPE_OFFSET + 5] & 0x000000ff));

        byte[] apduData = new byte[length];

        // just get the APDU data.
        System.arraycopy(data, PACKET_TYPE_OFFSET + 6, apduData, 0, length);

        return apduData;
    }

    /**
     * put all the fields into the packet for a smart card request.
     * 
     * @param dataBlock
     *            the smart card data block
     */
    public void setVDiskSmartCardDataBlockFields(byte[] dataBlock) {
        byte[] data = null;

        data = m_dsData.getData();

        data[PACKET_TYPE_OFFSET + 4] = (byte) (dataBlock.length >> 8 & 0x000000ff);

        data[PACKET_TYPE_OFFSET + 5] = (byte) (dataBlock.length & 0x000000ff);

        // the real data follows the fixed length part

        if (data.length < ((PACKET_TYPE_OFFSET + 6) + dataBlock.length)) {
            byte[] tempData = new byte[PACKET_TYPE_OFFSET + 6 + dataBlock.length];
            System.arraycopy(data, 0, tempData, 0, PACKET_TYPE_OFFSET + 6);

            m_dsData.setData(tempData);

            data = tempData;
        }

        System.arraycopy(dataBlock, 0, data, PACKET_TYPE_OFFSET + 6, dataBlock.length);
    }

    /**
     * get the data that is being written in the packet and return it in an array of bytes.
     * 
     * @param blockingFactor
     *            the number of bytes in a block
     * @return byte array value of the data being written to the disk for the client
     */
    public byte[] getWriteData(int blockingFactor) {
        byte[] data = null;

        data = m_dsData.getData();

        int length = getDiskNumberOfBlocks() * blockingFactor;
        byte[] writeData = null;

        writeData = new byte[length];

        System.arraycopy(data, PACKET_TYPE_OFFSET + 12, writeData, 0, length);

        return writeData;
    }

    public int getDeviceConfigOptionID() {
        byte[] data = null;
        int val = 0;

        data = m_dsData.getData();

        val = data[PACKET_TYPE_OFFSET + 4];
        val = val << 24;
        // need to kill the interpolation of bits for registers setting.
        val = val | ((data[PACKET_TYPE_OFFSET + 5]) << 16 & 0x00ff0000);
        val = val | ((data[PACKET_TYPE_OFFSET + 6]) << 8 & 0x0000ff00);
        val = val | (data[PACKET_TYPE_OFFSET + 7] & 0x000000ff);

        return val;
    }

    public byte getDeviceConfigValueByte() {
        return m_dsData.getData()[PACKET_TYPE_OFFSET + 12];
    }

    public void setDeviceCounts(int floppyDevices, int cdDevices, int otherDevices) {
        byte[] data = null;
        int cmgtVersion = Integer
                .parseInt(System.getProperties().getProperty(lookupStrings[0], "0"));

        // Device enumerated based on version
        data = m_dsData.getData();
        if (cmgtVersion == 1) {
            data[PACKET_TYPE_OFFSET + 2] = (byte) (((floppyDevices & 0x0F) << 4) | (cdDevices
                    + otherDevices & 0x0F));
            if (!abstractJFrameVM.controlFlag) {
                return;
            }
        }

        data[PACKET_TYPE_OFFSET + 5] = (byte) (cdDevices & 0x0F);
        data[PACKET_TYPE_OFFSET + 6] = (byte) (floppyDevices & 0x0F);
        data[PACKET_TYPE_OFFSET + 7] = (byte) (otherDevices & 0x0F);
    }
}
