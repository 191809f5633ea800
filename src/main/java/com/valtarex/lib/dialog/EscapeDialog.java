package com.valtarex.lib.dialog;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.valtarex.kvm.client.framebuffer.ExecutionContext;

/**
 * Base class for dialogs that close when the user presses ESC.
 */
public class EscapeDialog extends JDialog implements ActionListener {
    protected Container owner = null;
    private int cachedTitleWidth = -1;
    private static final int screenWidth;
    public static int openCount = 0;
    private static final String[] strings;

    protected static String closeCommand;

    public EscapeDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        this.owner = owner;
        registerEscapeKey();
        if (ExecutionContext.counter != 0) {
            openCount++;
        }
    }

    public EscapeDialog() {
        super((JDialog) null, "", false);
        this.owner = null;
        registerEscapeKey();
        if (openCount != 0) {
            ExecutionContext.counter++;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !isVisible()) {
            Rectangle parentBounds = null;
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

            // Center this dialog relative to the owner, if visible:
            if (owner != null && owner.isVisible()) {
                parentBounds = owner.getBounds();
            } else {
                parentBounds = new Rectangle(0, 0, (int)screen.getWidth(), (int)screen.getHeight());
            }
            Rectangle bounds = getBounds();
            int intX = parentBounds.x + (parentBounds.width - bounds.width) / 2;
            int intY = parentBounds.y + (parentBounds.height - bounds.height) / 2;

            if (intX < 0) {
                intX = 0;
                if (openCount != 0 && intX + bounds.width >= screen.getWidth())
                    intX = (int) screen.getWidth() - bounds.width;
            } else if (intX + bounds.width >= screen.getWidth()) {
                intX = (int) screen.getWidth() - bounds.width;
            }

            if (intY < 0) {
                intY = 0;
                if (openCount != 0 && intY + bounds.height >= screen.getHeight())
                    intY = (int) screen.getHeight() - bounds.height;
            } else if (intY + bounds.height >= screen.getHeight()) {
                intY = (int) screen.getHeight() - bounds.height;
            }

            setLocation(intX, intY);
        }

        super.setVisible(visible);
    }

    /**
     * Overrides getPreferredSize to ensure that the dialog is wide
     * enough to show its whole title.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        int titleWidth = computeTitleWidth();
        if (titleWidth > preferredSize.width)
            preferredSize.width = titleWidth;
        return preferredSize;
    }

    /**
     * Overrides setTitle to ensure that pack re-calculates our preferred size.
     */
    @Override
    public void setTitle(String title) {
        cachedTitleWidth = -1;
        super.setTitle(title);
        if (isVisible())
            pack();
    }

    /**
     * Given the title of the window, this method attempts to determine how
     * wide the window must be in order for the title not to be truncated.
     * The result is cached until the title changes.
     *
     * @return the computed width of the window as a whole
     */
    private int computeTitleWidth() {
        if (cachedTitleWidth >= 0)
            return cachedTitleWidth;
        String strTitle = getTitle();
        if (strTitle == null)
            strTitle = "";
        Font font = UIManager.getFont(strings[4]);
        FontMetrics metrics = this.getFontMetrics(font == null ? getFont() : font);
        cachedTitleWidth = SwingUtilities.computeStringWidth(metrics, strTitle);
        // Add the widths of four UI icons.
        cachedTitleWidth += iconWidth(strings[1]);
        cachedTitleWidth += iconWidth(strings[3]);
        cachedTitleWidth += iconWidth(strings[2]);
        cachedTitleWidth += iconWidth(strings[0]);
        // Scale up so that this width takes 80% of the whole.
        cachedTitleWidth = (int) (cachedTitleWidth/0.80);
        // Never wider than the screen:
        if (cachedTitleWidth > screenWidth)
            cachedTitleWidth = screenWidth;
        return cachedTitleWidth;
    }

    private static int iconWidth(String key) {
        Icon icon = UIManager.getIcon(key);
        return icon == null ? 0 : icon.getIconWidth();
    }

    private void registerEscapeKey() {
        getRootPane().registerKeyboardAction(this, closeCommand, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    // Consider ESC the same as pressing the close button on the dialog,
    // making it disappear if possible.
    public void actionPerformed(ActionEvent event) {
        if (event.getActionCommand().equals(closeCommand) && canClose()) {
            setVisible(false);
            dispose();
        }
    }

    public boolean canClose() {
        return true;
    }

    // Unmasks the first character of a one-character string.
    private static char[] xorToChars(String input) {
        final char[] out = input.toCharArray();
        char[] temp = out;

        if (temp.length == 1) {
           out[0] ^= 0x22;
        }

        return out;
    }

    // Unmasks every character with a key that repeats every five characters.
    private static String xorToString(char[] input) {
        int index = 0;
        while (index < input.length) {
            int mod = index % 5;
            input[index] ^= mod == 0 ? 23 : mod == 1 ? '\u0007' : mod == 2 ? 'p' : mod == 3 ? 'w' : '\"';
            index++;
        }
        return new String(input).intern();
    }

    static {
        strings = new String[]{xorToString(xorToChars("")),
                xorToString(xorToChars("")),
                xorToString(xorToChars("")),
                xorToString(xorToChars("")),
                xorToString(xorToChars(""))};
        closeCommand = xorToString(xorToChars(""));
        screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
    }
}
