/*
 * Stand-in appliance: NOT the real KVM appliance, only a plain stand-in on loopback so the
 * virtual media client can be run and tried without one. It speaks the client's AVMP messages
 * (a 4-byte pattern, UINT32 PDU size at offset 4, UINT16 message type at 8, UINT16 disk id at
 * 10, big-endian fields after), maps and releases disks, reads the first blocks of each disk
 * mapped to it and prints what it read. It also keeps server-side images: an uploaded image
 * (IMAGE_CREATE with UINT32 block count @12, UINT16 block size @16, UINT8 drive type @18 and the
 * UTF-8 name from @20; IMAGE_CREATE_STATUS with the new disk id, from 4096 on, and UINT32 status
 * @12; then IMAGE_DATA pieces laid out as VDISK_READ_DATA, each answered by DATA_STATUS with
 * UINT32 status @12) is stored in a temporary file, listed in one IMAGE_INFO per image (the
 * IMAGE_CREATE fields, under the image's disk id) when GET_IMAGE_INFO asks, and mapped on
 * VDISK_REQUEST_IMAGE (UINT8 read only @12), when the stand-in prints its first blocks.
 * "release 4096" releases an image like a disk. Typed commands drive the appliance-side events:
 *
 *   read DISK BLOCK [COUNT]     ask the client for blocks of a mapped disk
 *   write DISK BLOCK TEXT       write TEXT (padded to one block) to a mapped disk
 *   release DISK                ask the client to release a disk
 *   lock 0|1                    tell the client the KVM lock (reserve) state
 *   disconnect [REASON [SECS]]  tell the client it is disconnected, and close after SECS
 *   cancel                      cancel a pending disconnect
 *   quit
 *
 * Run: java stubs/Appliance.java [PORT]   (default port 9210)
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class Appliance {
    static final int GET_VDISK_INFO = 0x200, VDISK_REQUEST2 = 0x211, VDISK_RELEASE = 0x220,
            VDISK_READ_DATA = 0x300, CLIENT_STATUS = 0x410, USB_RESET = 0x420,
            CLIENT_CONFIGURATION_OPTION = 0x430, SET_DEVICE_COUNT = 0x240, VDISK_REQUEST_IMAGE = 0x219,
            GET_IMAGE_INFO = 0x500, IMAGE_CREATE = 0x540, IMAGE_DATA = 0x570;
    static final int DISCONNECT = 0x8110, DISCONNECT_CANCEL = 0x8120, VDISK_INFO = 0x8200,
            VDISK_READ = 0x8300, VDISK_WRITE = 0x8310, DEVICE_STATUS = 0x8410,
            VDISK_REQUEST_RELEASE = 0x8240, SETDEVCOUNT_RESPONSE = 0x8241,
            DEVICE_CONFIGURATION_OPTION = 0x8430, IMAGE_INFO = 0x8500, IMAGE_CREATE_STATUS = 0x8540,
            DATA_STATUS = 0x8570;

    /** A server-side image: its IMAGE_CREATE fields and its blocks in a temporary file. */
    static class Image {
        final byte[] fields;
        final int blockSize;
        final long blocks;
        final RandomAccessFile file;

        Image(byte[] pdu, int length) throws IOException {
            fields = Arrays.copyOfRange(pdu, 12, length);
            blocks = ByteBuffer.wrap(pdu).getInt(12) & 0xffffffffL;
            blockSize = ByteBuffer.wrap(pdu).getShort(16) & 0xffff;
            File f = File.createTempFile("stand-in-image", ".img");
            f.deleteOnExit();
            file = new RandomAccessFile(f, "rw");
        }

        synchronized String firstBlocks() throws IOException {
            byte[] data = new byte[(int) Math.min(2, blocks) * blockSize];
            file.seek(0);
            int n = Math.max(file.read(data), 0);
            return n + " bytes: " + text(data, 0, n);
        }
    }

    /** Server-side images by disk id, kept while the stand-in runs. */
    static final Map<Integer, Image> images = new ConcurrentSkipListMap<>();

    /** Block size of each mapped disk, by disk id. */
    static final Map<Integer, Integer> disks = new ConcurrentHashMap<>();
    static volatile OutputStream out;
    static volatile Socket client;
    static volatile byte lockState;
    static volatile Thread pendingDisconnect;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9210;
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("appliance listening on " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    client = socket;
                    out = socket.getOutputStream();
                    System.out.println("client connected from " + socket.getRemoteSocketAddress());
                    serve(new DataInputStream(socket.getInputStream()));
                } catch (IOException e) {
                    System.out.println("client gone: " + e.getMessage());
                }
                disks.clear();
                out = null;
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!command(line.trim().split("\\s+", 4))) break;
            } catch (RuntimeException | IOException e) {
                System.out.println("? " + e);
            }
        }
        System.exit(0);
    }

    static boolean command(String[] w) throws IOException {
        switch (w[0]) {
            case "read":
                send(VDISK_READ, Integer.parseInt(w[1]), ByteBuffer.allocate(8)
                        .putInt(Integer.parseInt(w[2])).putInt(w.length > 3 ? Integer.parseInt(w[3]) : 1));
                return true;
            case "write": {
                int disk = Integer.parseInt(w[1]);
                byte[] block = new byte[disks.getOrDefault(disk, 512)];
                byte[] text = (w.length > 3 ? w[3] : "").getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(text, 0, block, 0, Math.min(text.length, block.length));
                send(VDISK_WRITE, disk, ByteBuffer.allocate(8 + block.length)
                        .putInt(Integer.parseInt(w[2])).putInt(1).put(block));
                return true;
            }
            case "release":
                send(VDISK_REQUEST_RELEASE, Integer.parseInt(w[1]), ByteBuffer.allocate(0));
                return true;
            case "lock":
                lockState = Byte.parseByte(w[1]);
                sendLockState();
                return true;
            case "disconnect": {
                byte reason = w.length > 1 ? Byte.parseByte(w[1]) : 0;
                byte seconds = w.length > 2 ? Byte.parseByte(w[2]) : 0;
                send(DISCONNECT, 0, ByteBuffer.allocate(3).put(reason).put((byte) 0).put(seconds));
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(seconds * 1000L);
                        Socket s = client;
                        if (s != null) s.close();
                        System.out.println("disconnected the client");
                    } catch (InterruptedException | IOException e) {
                        System.out.println("disconnect cancelled");
                    }
                });
                pendingDisconnect = t;
                t.start();
                return true;
            }
            case "cancel": {
                Thread t = pendingDisconnect;
                if (t != null) t.interrupt();
                send(DISCONNECT_CANCEL, 0, ByteBuffer.allocate(0));
                return true;
            }
            case "quit":
                return false;
            default:
                System.out.println("? commands: read, write, release, lock, disconnect, cancel, quit");
                return true;
        }
    }

    static void serve(DataInputStream in) throws IOException {
        while (true) {
            byte[] header = new byte[8];
            in.readFully(header);
            int length = ByteBuffer.wrap(header, 4, 4).getInt();
            byte[] pdu = new byte[Math.max(length, 32)];
            System.arraycopy(header, 0, pdu, 0, 8);
            in.readFully(pdu, 8, length - 8);
            ByteBuffer b = ByteBuffer.wrap(pdu);
            int type = b.getShort(8) & 0xffff, disk = b.getShort(10) & 0xffff;
            switch (type) {
                case GET_VDISK_INFO:
                    System.out.println("disk info asked");
                    send(VDISK_INFO, 0, ByteBuffer.allocate(0));
                    sendLockState();
                    break;
                case VDISK_REQUEST2: {
                    int blocks = b.getInt(16), blockSize = b.getShort(22) & 0xffff;
                    disks.put(disk, blockSize);
                    System.out.println("disk " + disk + " mapped: " + blocks + " blocks of " + blockSize + " bytes, drive type " + pdu[25]);
                    send(DEVICE_STATUS, disk, ByteBuffer.allocate(4).putInt(1));
                    send(VDISK_READ, disk, ByteBuffer.allocate(8).putInt(0).putInt(Math.min(2, Math.max(blocks, 1))));
                    break;
                }
                case VDISK_RELEASE:
                    System.out.println("disk " + disk + " released");
                    disks.remove(disk);
                    send(DEVICE_STATUS, disk, ByteBuffer.allocate(4).putInt(0));
                    break;
                case VDISK_READ_DATA: {
                    int start = b.getInt(12), count = b.getInt(16);
                    System.out.println("disk " + disk + " blocks " + start + "+" + count + " read, "
                            + (length - 20) + " bytes: " + text(pdu, 20, length - 20));
                    break;
                }
                case GET_IMAGE_INFO:
                    System.out.println("image info asked: " + images.size() + " image(s)");
                    for (Map.Entry<Integer, Image> e : images.entrySet())
                        send(IMAGE_INFO, e.getKey(), ByteBuffer.wrap(e.getValue().fields));
                    break;
                case IMAGE_CREATE: {
                    int id = 4096 + images.size();
                    Image image = new Image(pdu, length);
                    images.put(id, image);
                    System.out.println("image " + id + " created: " + new String(pdu, 20, length - 20, StandardCharsets.UTF_8)
                            + ", " + image.blocks + " blocks of " + image.blockSize + " bytes, drive type " + pdu[18]);
                    send(IMAGE_CREATE_STATUS, id, ByteBuffer.allocate(4).putInt(0));
                    break;
                }
                case IMAGE_DATA: {
                    Image image = images.get(disk);
                    int start = b.getInt(12), count = b.getInt(16);
                    if (image == null) {
                        System.out.println("image data for unknown image " + disk);
                        send(DATA_STATUS, disk, ByteBuffer.allocate(4).putInt(1));
                        break;
                    }
                    synchronized (image) {
                        image.file.seek((long) start * image.blockSize);
                        image.file.write(pdu, 20, length - 20);
                    }
                    if (start + count >= image.blocks)
                        System.out.println("image " + disk + " uploaded, first " + image.firstBlocks());
                    send(DATA_STATUS, disk, ByteBuffer.allocate(4).putInt(0));
                    break;
                }
                case VDISK_REQUEST_IMAGE: {
                    Image image = images.get(disk);
                    if (image == null) {
                        System.out.println("no image " + disk + " to map");
                        send(DEVICE_STATUS, disk, ByteBuffer.allocate(4).putInt(0));
                        break;
                    }
                    disks.put(disk, image.blockSize);
                    System.out.println("image " + disk + " mapped" + (pdu[12] != 0 ? " read only" : "") + ", first " + image.firstBlocks());
                    send(DEVICE_STATUS, disk, ByteBuffer.allocate(4).putInt(1));
                    break;
                }
                case CLIENT_STATUS:
                    System.out.println("disk " + disk + " client status " + b.getInt(12) + (b.getInt(12) == 0 ? " (done)" : " (refused)"));
                    break;
                case USB_RESET:
                    System.out.println("USB reset");
                    break;
                case CLIENT_CONFIGURATION_OPTION:
                    lockState = pdu[20];
                    System.out.println("reserve KVM: " + lockState);
                    sendLockState();
                    break;
                case SET_DEVICE_COUNT:
                    System.out.println("device counts: cd " + pdu[13] + ", floppy " + pdu[14] + ", other " + pdu[15]);
                    send(SETDEVCOUNT_RESPONSE, 0, ByteBuffer.allocate(0));
                    break;
                default:
                    System.out.println("message 0x" + Integer.toHexString(type) + " for disk " + disk + ", " + length + " bytes");
            }
        }
    }

    /** The printable text of the bytes, at most 64 characters. */
    static String text(byte[] data, int offset, int length) {
        String text = new String(data, offset, length, StandardCharsets.ISO_8859_1).replaceAll("[^\\x20-\\x7e]+", " ").trim();
        return text.length() > 64 ? text.substring(0, 64) : text;
    }

    static void sendLockState() throws IOException {
        send(DEVICE_CONFIGURATION_OPTION, 0, ByteBuffer.allocate(9).putInt(1).putInt(1).put(lockState));
    }

    static void send(int type, int disk, ByteBuffer fields) throws IOException {
        OutputStream o = out;
        if (o == null) throw new IOException("no client");
        byte[] body = fields.array();
        ByteBuffer pdu = ByteBuffer.allocate(12 + body.length);
        pdu.putInt(0).putInt(12 + body.length).putShort((short) type).putShort((short) disk).put(body);
        synchronized (Appliance.class) {
            o.write(pdu.array());
            o.flush();
        }
    }
}
