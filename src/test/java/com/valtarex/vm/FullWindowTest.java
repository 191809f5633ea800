/*
 * Opens the full virtual media window on a session with an Appliance running on loopback, and
 * drives it as a user would. Before each test a device folder with fd0 (a floppy image) and sr0 (a
 * zero-filled CD) gives LocalDrives two drives: row 0 is the floppy and row 1 the CD. A Swing
 * timer fills the file chooser and answers every option pane. The Appliance's thread reads PDUs
 * (length at byte 4, type at 8, disk id at 10), keeps them and replies as an appliance would.
 * Tests click buttons on the event thread, then poll with waitFor for the PDUs the Appliance got
 * or for table state.
 */
package com.valtarex.vm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the full window does, run through the window the start opens on a session with a small
 * appliance on loopback.
 */
public class FullWindowTest {
    /**
     * Short names for the PDU types that the tests await, filter on or send.
     */
    static final int SET_DEVICE_COUNT = PacketAVMP.PACKET_TYPE_SET_DEVICE_COUNT, VDISK_REQUEST2 = PacketAVMP.PACKET_TYPE_VDISK_REQUEST2,
            VDISK_REQUEST_IMAGE = PacketAVMP.PACKET_TYPE_VDISK_REQUEST_IMAGE, VDISK_RELEASE = PacketAVMP.PACKET_TYPE_VDISK_RELEASE,
            GET_IMAGE_INFO = PacketAVMP.PACKET_GET_IMAGE_INFO, IMAGE_CREATE = PacketAVMP.PACKET_IMAGE_CREATE,
            IMAGE_DATA = PacketAVMP.PACKET_IMAGE_DATA, DEVICE_STATUS = PacketAVMP.PACKET_TYPE_DEVICE_STATUS,
            VDISK_REQUEST_RELEASE = PacketAVMP.PACKET_TYPE_VDISK_REQUEST_RELEASE, IMAGE_INFO = PacketAVMP.PACKET_IMAGE_INFO;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Appliance appliance;
    private LocalDrives drives;
    private ApplianceSession session;
    private JFrameVirtualMedia frame;
    /**
     * Volatile because the tests write these values while the timer reads them on the event
     * thread.
     */
    private volatile File chosen;
    private volatile int answer = JOptionPane.YES_OPTION;
    private final List<JOptionPane> shown = new CopyOnWriteArrayList<>();
    // Answers the file chooser with the chosen file and each message or question with the answer.
    private final Timer closer = new Timer(50, e -> {
        // The chooser is given the chosen file and approved, as a person picking it would.
        if (frame != null && frame.fileChooser.isShowing()) {
            frame.fileChooser.setSelectedFile(chosen);
            frame.fileChooser.approveSelection();
        }
        for (Window window : Window.getWindows())
            for (Component c : window instanceof JDialog && window.isVisible() ? ((JDialog) window).getContentPane().getComponents() : new Component[0])
                if (c instanceof JOptionPane) {
                    // Every pane seen is kept. Setting its value closes a box made by
                    // JOptionPane's show methods the way pressing that button would.
                    shown.add((JOptionPane) c);
                    ((JOptionPane) c).setValue(answer);
                }
    });

    @Before
    public void openWindow() throws Exception {
        File devices = folder.newFolder("dev");
        // fd0 is eight 512-byte blocks that start with the boot text, and sr0 is four zeroed
        // 2048-byte blocks.
        Files.write(new File(devices, "fd0").toPath(), floppy("FD0 BOOT", 8));
        Files.write(new File(devices, "sr0").toPath(), new byte[2048 * 4]);
        appliance = new Appliance();
        drives = new LocalDrives(devices.getPath());
        session = new ApplianceSession(new DSPath("127.0.0.1", "", "127.0.0.1"), "127.0.0.1", appliance.port(), drives, null);
        // Connects with a 2000 ms timeout; the Appliance answers the client's GET_VDISK_INFO with
        // VDISK_INFO.
        session.connect(2000);
        waitFor(session::isSessionRunning);
        // The window is used as JFrameVirtualMedia, because the tests reach into its buttons,
        // tables and mode.
        frame = (JFrameVirtualMedia) VirtualMedia.openWindow(false, new SessionParameters(), drives, "http://127.0.0.1/help", session);
        closer.start();
    }

    @After
    public void close() throws Exception {
        closer.stop();
        // Windows are disposed on the event thread first, then the session is terminated and the
        // Appliance closed.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        session.terminate();
        appliance.close();
    }

    @Test
    public void addImageAcceptsAFileAndRefusesOneAlreadyListed() throws Exception {
        // The closer hands this file to the chooser. It becomes drive index 2, the third row,
        // whose column 2 shows the file name.
        chosen = image("disk.img", 4);
        onEdt(frame.jButtonAddImage::doClick);
        assertEquals(3, drives.getDrivesCount());
        assertEquals(chosen.getAbsolutePath(), drives.getLocalDriveByIndex(2).getUniqueName());
        assertEquals("disk.img", cell(2, 2));
        assertTrue(shown.isEmpty());

        // Adding the same file a second time leaves both the drives and the rows at 3, and shows
        // one information message.
        onEdt(frame.jButtonAddImage::doClick);
        assertEquals(3, drives.getDrivesCount());
        assertEquals(3, frame.jTableClientView.getRowCount());
        assertEquals(1, shown.size());
        assertEquals(JOptionPane.INFORMATION_MESSAGE, shown.get(0).getMessageType());
    }

    @Test
    public void aDroppedFileIsAdded() throws Exception {
        drop(image("dropped.img", 4));
        assertEquals(3, drives.getDrivesCount());
        assertEquals("dropped.img", cell(2, 2));
    }

    @Test
    public void mountMapsTheCheckedRowsAndSendsTheCountsUnmountReleasesThem() throws Exception {
        // Mount stays disabled until a row is checked.
        assertFalse(frame.mountButton.isEnabled());
        onEdt(() -> frame.jTableClientView.setValueAt(true, 0, 0));
        onEdt(() -> frame.jTableClientView.setValueAt(true, 1, 0));
        assertTrue(frame.mountButton.isEnabled());
        onEdt(frame.mountButton::doClick);
        // SET_DEVICE_COUNT carries the counts in bytes 13, 14 and 15 for CD, floppy and other; one
        // floppy and one CD give 1 1 0.
        ByteBuffer counts = appliance.await(SET_DEVICE_COUNT, 0);
        assertEquals("cd, floppy, other", "1 1 0", counts.get(13) + " " + counts.get(14) + " " + counts.get(15));
        // Each local drive is mapped with VDISK_REQUEST2 under its drive index as disk id, and the
        // Appliance answers each with DEVICE_STATUS 1.
        appliance.await(VDISK_REQUEST2, 0);
        appliance.await(VDISK_REQUEST2, 1);
        waitFor(() -> drives.getNumberOfMappedDrives() == 2);
        assertEquals(JFrameVirtualMedia.UNMOUNT_MODE, frame.mode);

        // In unmount mode the press asks a question first; the closer answers yes.
        onEdt(frame.mountButton::doClick);
        assertEquals(JOptionPane.QUESTION_MESSAGE, shown.get(0).getMessageType());
        appliance.await(VDISK_RELEASE, 0);
        appliance.await(VDISK_RELEASE, 1);
        waitFor(() -> appliance.all(SET_DEVICE_COUNT).size() == 2);
        // The second SET_DEVICE_COUNT reads as 0 over bytes 12 to 15, so every count is back to
        // zero.
        assertEquals(0, appliance.all(SET_DEVICE_COUNT).get(1).getInt(12));
        waitFor(() -> drives.getNumberOfMappedDrives() == 0);
        assertEquals(JFrameVirtualMedia.MOUNT_MODE, frame.mode);
        assertEquals(false, cell(0, 0));
    }

    @Test
    public void theAppliancesMappingEventsUpdateTheMountColumn() throws Exception {
        mount(0);
        // A DEVICE_STATUS of 1 that no request asked for still checks row 1.
        appliance.send(DEVICE_STATUS, 1, ByteBuffer.allocate(4).putInt(1));
        waitFor(() -> Boolean.TRUE.equals(cell(1, 0)));

        appliance.send(DEVICE_STATUS, 0, ByteBuffer.allocate(4).putInt(0));
        waitFor(() -> Boolean.FALSE.equals(cell(0, 0)));
        appliance.send(DEVICE_STATUS, 1, ByteBuffer.allocate(4).putInt(0));
        // Once both drives report 0, the window returns to mount mode.
        waitFor(() -> frame.mode == JFrameVirtualMedia.MOUNT_MODE);
        assertEquals(false, cell(1, 0));
    }

    @Test
    public void anUploadReachesTheApplianceAndItsImageThenMounts() throws Exception {
        File file = image("up.img", 100);
        // A 100-block image becomes drive index 2. After the upload, the server-side image it
        // creates is the fourth row.
        drives.addDriveFromImageFile(LocalDrive.TYPE_IMG, file.getPath(), 512, 100);
        ImageController images = frame.getMainController().getServerSideImageController();
        List<String> told = new CopyOnWriteArrayList<>();
        // Records the order in which the upload events arrive.
        images.addUploadListener(new UploadListener() {
            public void notifyUploadStarted() { told.add("started"); }
            public void handleUpdateProgress() { told.add("piece"); }
            public void notifyUploadEnded() { told.add("ended"); }
        });
        onEdt(frame.m_rdocButton::doClick);
        assertFalse(frame.mountButton.isEnabled());
        // invokeLater leaves the test thread free to watch the Appliance while the click runs on
        // the event thread.
        SwingUtilities.invokeLater(images.m_uploadButton::doClick);

        ByteBuffer create = appliance.await(IMAGE_CREATE, 0);
        // IMAGE_CREATE fields are the block count as an int at 12, the block size as a short at
        // 16, the type byte at 18 and the UTF-8 name from 20.
        assertEquals(100, create.getInt(12));
        assertEquals(512, create.getShort(16));
        assertEquals(LocalDrive.TYPE_IMG, create.get(18));
        assertEquals("up.img", new String(create.array(), 20, create.limit() - 20, StandardCharsets.UTF_8));
        // A 51200-byte file is expected to produce exactly two progress reports between start and
        // end.
        waitFor(() -> Arrays.asList("started", "piece", "piece", "ended").equals(told));
        // The Appliance keeps each IMAGE_DATA payload from byte 20 on, so the bytes joined
        // together must equal the file.
        assertArrayEquals(Files.readAllBytes(file.toPath()), appliance.uploaded.toByteArray());
        waitFor(() -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w instanceof UploadDialog && ((UploadDialog) w).m_status.getText().equals("Uploaded.")));
        // After an upload the Appliance answers GET_IMAGE_INFO with IMAGE_INFO for id 0x1000. That
        // adds the image to the controller and the fourth row to the table.
        waitFor(() -> images.getImages().size() == 1 && frame.jTableClientView.getRowCount() == 4);

        // The upload's dialogs are closed so that Mount can be enabled again.
        onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose));
        waitFor(frame.mountButton::isEnabled);
        mount(3);
        // The server-side image is mapped with VDISK_REQUEST_IMAGE under the Appliance's id
        // 0x1000, not a local drive index.
        ByteBuffer map = appliance.await(VDISK_REQUEST_IMAGE, 0x1000);
        assertEquals(0, map.get(12));
        waitFor(() -> images.getImages().get(0).isMapped() && Boolean.TRUE.equals(cell(3, 0)));
    }

    @Test
    public void anUploadTheApplianceRefusesSendsNoData() throws Exception {
        // A non-zero create status makes the Appliance refuse IMAGE_CREATE.
        appliance.createStatus = 1;
        drives.addDriveFromImageFile(LocalDrive.TYPE_IMG, image("no.img", 4).getPath(), 512, 4);
        assertFalse(frame.getMainController().getServerSideImageController().upload(drives.getLocalDriveByIndex(2)));
        assertFalse(session.isUserUploadingData());
        // The client still asks for image info after the refusal, but it sends no IMAGE_DATA.
        appliance.await(GET_IMAGE_INFO, 0);
        assertTrue(appliance.all(IMAGE_DATA).isEmpty());
    }

    @Test
    public void exitReleasesTheMappedServerSideImagesAfterConfirming() throws Exception {
        // The body is 10 bytes: size 4, block size 2048, type ISO, one zero byte and the name cd.
        // It has the same layout that IMAGE_CREATE carries from byte 12.
        appliance.send(IMAGE_INFO, 0x1000, ByteBuffer.allocate(10).putInt(4).putShort((short) 2048).put((byte) LocalDrive.TYPE_ISO).put((byte) 0).put("cd".getBytes()));
        waitFor(() -> frame.jTableClientView.getRowCount() == 3);
        assertEquals("cd", cell(2, 2));
        mount(2);
        waitFor(() -> Boolean.TRUE.equals(cell(2, 0)));

        // Exit shows one confirmation, which is answered yes. It then releases the mapped image
        // 0x1000 and disposes the frame.
        onEdt(frame.jButtonExit::doClick);
        assertEquals(1, shown.size());
        appliance.await(VDISK_RELEASE, 0x1000);
        assertFalse(frame.isDisplayable());
    }

    @Test
    public void anApplianceReleaseOfAServerSideImageUnchecksItsRow() throws Exception {
        appliance.send(IMAGE_INFO, 0x1001, ByteBuffer.allocate(10).putInt(4).putShort((short) 512).put((byte) LocalDrive.TYPE_IMG).put((byte) 0).put("fd".getBytes()));
        waitFor(() -> frame.jTableClientView.getRowCount() == 3);
        mount(2);
        waitFor(() -> Boolean.TRUE.equals(cell(2, 0)));
        // The Appliance asks for release of 0x1001. The client answers VDISK_RELEASE, and the
        // DEVICE_STATUS 0 that follows unchecks the row.
        appliance.send(VDISK_REQUEST_RELEASE, 0x1001, ByteBuffer.allocate(0));
        appliance.await(VDISK_RELEASE, 0x1001);
        waitFor(() -> Boolean.FALSE.equals(cell(2, 0)));
    }

    @Test
    public void anUnmountNotConfirmedKeepsTheDrivesMapped() throws Exception {
        mount(0);
        // With No as the answer, the unmount must change nothing and send no release.
        answer = JOptionPane.NO_OPTION;
        onEdt(frame.mountButton::doClick);
        assertEquals(1, shown.size());
        assertEquals(JFrameVirtualMedia.UNMOUNT_MODE, frame.mode);
        assertEquals(1, drives.getNumberOfMappedDrives());
        assertTrue(appliance.all(VDISK_RELEASE).isEmpty());
    }

    @Test
    public void aMountThatCannotGoOutClearsItsCheckAndStaysInMountMode() throws Exception {
        // Closing the Appliance ends the session, so the mount request cannot be sent.
        appliance.close();
        waitFor(() -> !session.isSessionRunning());
        onEdt(() -> frame.jTableClientView.setValueAt(true, 0, 0));
        onEdt(frame.mountButton::doClick);
        assertEquals(false, cell(0, 0));
        assertEquals(JFrameVirtualMedia.MOUNT_MODE, frame.mode);
    }

    @Test
    public void onlyMountModeEditsAndACdCannotBeMountedWritable() throws Exception {
        // Column 1 is editable for the floppy in row 0 but not for the CD in row 1.
        assertTrue(frame.jTableClientView.isCellEditable(0, 1));
        assertFalse(frame.jTableClientView.isCellEditable(1, 1));
        mount(0);
        // Once mounted, the mount column can no longer be edited.
        assertFalse(frame.jTableClientView.isCellEditable(1, 0));
    }

    @Test
    public void detailsShowsTheDetailsViewAndTheWayBack() throws Exception {
        // Details switches to the details view and back, and the same button stays visible in both
        // views.
        onEdt(frame.jButtonDetails::doClick);
        assertTrue(frame.jScrollPaneDetailsView.isShowing());
        assertTrue(frame.jButtonDetails.isShowing());
        onEdt(frame.jButtonDetails::doClick);
        assertTrue(frame.jScrollPaneClientView.isShowing());
        assertFalse(frame.jScrollPaneDetailsView.isShowing());
    }

    @Test
    public void helpHasARowOfItsOwnAndItsBundleAnEntry() throws Exception {
        // Bounds are read on the event thread; Help must not overlap m_rdocButton.
        onEdt(() -> assertFalse(frame.jButtonHelp.getBounds().intersects(frame.m_rdocButton.getBounds())));
        assertTrue(frame.jButtonHelp.isShowing());
        assertEquals("", ResourceBundle.getBundle("").getString(""));
    }

    /** Checks the row and presses Mount, then waits for the appliance's DEVICE_STATUS. */
    private void mount(int row) throws Exception {
        onEdt(() -> frame.jTableClientView.setValueAt(true, row, 0));
        onEdt(frame.mountButton::doClick);
        assertEquals(JFrameVirtualMedia.UNMOUNT_MODE, frame.mode);
        // Waits until the details model reports the row's state as UfadStream.STATE_CONNECTED.
        waitFor(() -> ((JFrameVirtualMedia.TableModelDetails) frame.jTableDetailsView.getModel()).getState(row) == UfadStream.STATE_CONNECTED);
    }

    private void drop(File file) throws Exception {
        DropTarget target = frame.getDropTarget();
        // A file list of one file, offered only in the Java file list flavor.
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            public Object getTransferData(DataFlavor flavor) { return Arrays.asList(file); }
        };
        // acceptDrop and dropComplete do nothing, so the window's drop handling runs without a
        // real drag.
        DropTargetDropEvent event = new DropTargetDropEvent(target.getDropTargetContext(), new Point(20, 20),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public DataFlavor[] getCurrentDataFlavors() { return files.getTransferDataFlavors(); }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return files.isDataFlavorSupported(flavor); }
            public Transferable getTransferable() { return files; }
            public void acceptDrop(int action) { }
            public void dropComplete(boolean success) { }
        };
        onEdt(() -> target.drop(event));
    }

    private Object cell(int row, int column) {
        Object[] value = new Object[1];
        try {
            // The cell is read on the event thread through a one-element array; a checked failure
            // becomes an AssertionError so that callers inside lambdas can use this method.
            onEdt(() -> value[0] = frame.jTableClientView.getValueAt(row, column));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return value[0];
    }

    private File image(String name, int blocks) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), floppy(name, blocks));
        return file;
    }

    private static byte[] floppy(String text, int blocks) {
        byte[] data = new byte[512 * blocks];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 512 == 0 ? 'B' : i);
        // The text overwrites the bytes from offset 1 on.
        System.arraycopy(text.getBytes(), 0, data, 1, text.length());
        return data;
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and fails after 5 s.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                fail("not reached in time");
    }

    /** An appliance on loopback that keeps what the client sends and answers as the appliance does. */
    static class Appliance {
        /**
         * Port 0 takes any free port, with a backlog of 1, on loopback only.
         */
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final List<ByteBuffer> received = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        volatile int createStatus = 0;
        volatile Socket client;

        Appliance() throws IOException {
            Thread t = new Thread(this::serve);
            // A daemon thread, so a serve loop still blocked on accept or read does not keep the
            // JVM alive.
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        void serve() {
            // Only one client is accepted, the session's connection.
            try (Socket socket = server.accept()) {
                client = socket;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] pdu = new byte[8];
                    in.readFully(pdu);
                    // Bytes 4 to 7 hold the whole PDU length, 8-byte header included, so the array
                    // is grown to that size before the rest is read.
                    pdu = Arrays.copyOf(pdu, ByteBuffer.wrap(pdu).getInt(4));
                    in.readFully(pdu, 8, pdu.length - 8);
                    answer(ByteBuffer.wrap(pdu));
                }
            } catch (IOException e) {
                // the client or the test closed the connection
            }
        }

        void answer(ByteBuffer pdu) throws IOException {
            // Type and disk id are read as unsigned 16-bit values.
            int type = pdu.getShort(8) & 0xffff, disk = pdu.getShort(10) & 0xffff;
            received.add(pdu);
            if (type == PacketAVMP.PACKET_TYPE_GET_VDISK_INFO)
                send(PacketAVMP.PACKET_TYPE_VDISK_INFO, 0, ByteBuffer.allocate(0));
            else if (type == VDISK_REQUEST2 || type == VDISK_REQUEST_IMAGE || type == VDISK_RELEASE) {
                // Map requests are answered with status 1 and releases with status 0, as
                // DEVICE_STATUS for the same disk.
                send(DEVICE_STATUS, disk, ByteBuffer.allocate(4).putInt(type == VDISK_RELEASE ? 0 : 1));
            } else if (type == IMAGE_CREATE)
                send(PacketAVMP.PACKET_IMAGE_CREATE_STATUS, 0x1000, ByteBuffer.allocate(4).putInt(createStatus));
            else if (type == IMAGE_DATA) {
                uploaded.write(pdu.array(), 20, pdu.limit() - 20);
                send(PacketAVMP.PACKET_DATA_STATUS, disk, ByteBuffer.allocate(4).putInt(0));
            } else if (type == GET_IMAGE_INFO && uploaded.size() > 0) {
                // IMAGE_INFO is sent only once data has been uploaded. Its body is the
                // IMAGE_CREATE fields from byte 12 on, under id 0x1000.
                ByteBuffer create = await(IMAGE_CREATE, 0);
                send(IMAGE_INFO, 0x1000, ByteBuffer.wrap(Arrays.copyOfRange(create.array(), 12, create.limit())));
            }
        }

        List<ByteBuffer> all(int type) {
            return received.stream().filter(b -> (b.getShort(8) & 0xffff) == type).collect(Collectors.toList());
        }

        /** The first message of that type and disk id the client sent, waiting for it a while. */
        ByteBuffer await(int type, int disk) throws IOException {
            Predicate<ByteBuffer> match = b -> (b.getShort(8) & 0xffff) == type && (b.getShort(10) & 0xffff) == disk;
            try {
                waitFor(() -> received.stream().anyMatch(match));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // If several match, the first one received is returned.
            return received.stream().filter(match).findFirst().get();
        }

        void send(int type, int disk, ByteBuffer fields) throws IOException {
            byte[] body = fields.array();
            // The header is int 0, then the total length, then type and disk as shorts, followed
            // by the body; a 4-byte status makes a 16-byte PDU.
            ByteBuffer pdu = ByteBuffer.allocate(12 + body.length).putInt(0).putInt(12 + body.length)
                    .putShort((short) type).putShort((short) disk).put(body);
            OutputStream out = client.getOutputStream();
            // Replies from the serve thread and sends from the test thread are serialized, so PDUs
            // never interleave on the socket.
            synchronized (this) {
                out.write(pdu.array());
                out.flush();
            }
        }

        /**
         * Closing both sockets makes the blocked read in serve throw, which ends its loop.
         */
        void close() throws IOException {
            server.close();
            if (client != null)
                client.close();
        }
    }
}
