/*
 * Tests the dialog helpers. MessageBox.showMessage is called on the event thread, and
 * DialogHelper.showMessageThenFocus from the test thread. EscapeDialog is checked for its width,
 * its centring on the owner, closing on Escape, and staying open when canClose says no. A Swing
 * timer polls every 50 ms for a visible JDialog holding a JOptionPane, keeps that pane and
 * disposes its window. This lets modal message boxes return without a person.
 */
package com.valtarex.lib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DialogTest {
    /**
     * An atomic reference, since the timer sets it on the event thread and the test reads it from
     * its own thread.
     */
    private final AtomicReference<JOptionPane> shown = new AtomicReference<>();
    // Closes each message box shown, as a person would, and keeps its pane.
    private final Timer closer = new Timer(50, e -> {
        for (Window window : Window.getWindows()) {
            // Only visible JDialogs have their content checked; any other window yields an empty
            // array.
            for (Component c : window instanceof JDialog && window.isVisible() ? ((JDialog) window).getContentPane().getComponents() : new Component[0]) {
                if (c instanceof JOptionPane) {
                    shown.set((JOptionPane) c);
                    // Disposing the window ends the modal wait, so the call that showed the box
                    // returns.
                    window.dispose();
                }
            }
        }
    });

    @Before
    public void startCloser() {
        closer.start();
    }

    @After
    public void stopCloser() {
        closer.stop();
    }

    @Test
    public void messageBoxShowsMessageOnEventThread() throws Exception {
        // invokeAndWait blocks until the closer has disposed the modal box, so shown is set by the
        // next line.
        SwingUtilities.invokeAndWait(() -> MessageBox.showMessage(null, "on the event thread"));
        assertEquals("on the event thread", shown.get().getMessage());
        assertEquals(JOptionPane.INFORMATION_MESSAGE, shown.get().getMessageType());
    }

    @Test
    public void dialogHelperShowsMessageFromWorkerThenFocuses() {
        final AtomicReference<Boolean> focusedOnEventThread = new AtomicReference<>();
        // The override records which thread asks for focus instead of moving focus.
        JButton focus = new JButton() {
            @Override
            public void requestFocus() {
                focusedOnEventThread.set(SwingUtilities.isEventDispatchThread());
            }
        };
        // Called from the JUnit thread. The assertions that follow need it to return only after
        // the box is closed and focus has been requested.
        DialogHelper.showMessageThenFocus(null, "from a worker", focus);
        assertEquals("from a worker", shown.get().getMessage());
        assertTrue(focusedOnEventThread.get());
    }

    @Test
    public void escapeDialogCentresOnOwnerWideEnoughForTitleAndClosesOnEsc() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame owner = new JFrame();
            owner.setBounds(40, 30, 500, 400);
            owner.setVisible(true);
            String title = "A title wider than the dialog's empty content";
            AtomicReference<Point> located = new AtomicReference<>();
            // Records the coordinates the dialog is placed at when it is shown.
            EscapeDialog dialog = new EscapeDialog(owner, title, false) {
                @Override
                public void setLocation(int x, int y) {
                    located.set(new Point(x, y));
                    super.setLocation(x, y);
                }
            };
            dialog.pack();
            // The expected width is the title's pixel width divided by 0.80 and truncated; for
            // example, a 400-pixel title gives 500.
            int titleWidth = (int) (dialog.getFontMetrics(dialog.getFont()).stringWidth(title) / 0.80);
            assertEquals(titleWidth, dialog.getWidth());
            dialog.setVisible(true);
            // The dialog is centred by integer division: x = 40 + (500 - width) / 2 and y = 30 +
            // (400 - height) / 2.
            assertEquals(new Point(40 + (500 - titleWidth) / 2, 30 + (400 - dialog.getHeight()) / 2), located.get());

            pressEscape(dialog);
            assertFalse(dialog.isVisible());
            owner.dispose();
        });
    }

    @Test
    public void escapeLeavesADialogThatCannotCloseOpen() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // canClose returning false must veto the close that Escape would cause.
            EscapeDialog dialog = new EscapeDialog(null, "", false) {
                @Override
                public boolean canClose() {
                    return false;
                }
            };
            dialog.setVisible(true);
            pressEscape(dialog);
            assertTrue(dialog.isVisible());
            dialog.dispose();
        });
    }

    private static void pressEscape(JDialog dialog) {
        // The KEY_PRESSED Escape event is dispatched straight to the root pane, so no focus or
        // real keyboard is needed.
        dialog.getRootPane().dispatchEvent(new KeyEvent(dialog.getRootPane(), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
    }
}
