/*
 * Stand-in appliance: NOT the real KVM appliance, only a plain stand-in on loopback so the
 * virtual media client can be run and tried without one. It speaks the client's AVMP messages
 * (a 4-byte pattern, UINT32 PDU size at offset 4, UINT16 message type at 8, UINT16 disk id at
 * 10, big-endian fields after), maps and releases disks, reads the first blocks of each disk
 * mapped to it and prints what it read. Typed commands drive the appliance-side events:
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Appliance {
    static final int GET_VDISK_INFO = 0x200, VDISK_REQUEST2 = 0x211, VDISK_RELEASE = 0x220,
            VDISK_READ_DATA = 0x300, CLIENT_STATUS = 0x410, USB_RESET = 0x420,
            CLIENT_CONFIGURATION_OPTION = 0x430, SET_DEVICE_COUNT = 0x240;
    static final int DISSCONNECT = 0x8110, DISSCONNECT_CANCEL = 0x8120, VDISK_INFO = 0x8200,
            VDISK_READ = 0x8300, VDISK_WRITE = 0x8310, DEVICE_STATUS = 0x8410,
            VDISK_REQUEST_RELEASE = 0x8240, SETDEVCOUNT_RESPONSE = 0x8241,
            DEVICE_CONFIGURATION_OPTION = 0x8430;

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
                send(DISSCONNECT, 0, ByteBuffer.allocate(3).put(reason).put((byte) 0).put(seconds));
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
                send(DISSCONNECT_CANCEL, 0, ByteBuffer.allocate(0));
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
                    String text = new String(pdu, 20, length - 20, StandardCharsets.ISO_8859_1)
                            .replaceAll("[^\\x20-\\x7e]+", " ").trim();
                    System.out.println("disk " + disk + " blocks " + start + "+" + count + " read, "
                            + (length - 20) + " bytes: " + (text.length() > 64 ? text.substring(0, 64) : text));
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
