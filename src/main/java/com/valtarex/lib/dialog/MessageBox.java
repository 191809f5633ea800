package com.valtarex.lib.dialog;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import com.valtarex.lib.process.Settings;

/**
 * JOptionPane with helpers for showing message dialogs.
 */
public class MessageBox extends JOptionPane {
    static final Settings settings;
    private static final String titleKey = xorToString(xorToChars(""));

    static {
        settings = Settings.getInstance(System.getProperties().getProperty(xorToString(xorToChars("")), xorToString(xorToChars(""))));
    }

    /**
     * Shows a message dialog with a default title and information icon.
     *
     * @param parent  the parent for the dialog
     * @param message the object to display
     */
    public static void showMessage(Component parent, Object message) {
        showMessageWithTitle(parent, message, settings.getString(titleKey), INFORMATION_MESSAGE);
    }

    /**
     * Shows a message dialog with a specified title and message type.
     *
     * @param parent      the parent for the dialog
     * @param message     the object to display
     * @param title       the title string for the dialog
     * @param messageType type of message
     */
    public static void showMessageWithTitle(Component parent, Object message, String title, int messageType) {
        showMessageWithIcon(parent, message, title, messageType, null);
    }

    /**
     * Shows a message dialog with the specified icon.
     *
     * @param parent      the parent for the dialog
     * @param message     the object to display
     * @param title       the title string for the dialog
     * @param messageType type of message
     * @param icon        the icon to display
     */
    public static void showMessageWithIcon(Component parent, Object message, String title, int messageType, Icon icon) {
        showOptionDialog(parent, message, title, DEFAULT_OPTION, messageType, icon, null, null);
    }

    // Unmasks the first character of a one-character string.
    private static char[] xorToChars(String input) {
        final char[] out = input.toCharArray();
        char[] temp = out;

        if (temp.length == 1) {
           out[0] ^= 4;
        }

        return out;
    }

    // Unmasks every character with a key that repeats every five characters.
    private static String xorToString(char[] input) {
        int index = 0;
        while (index < input.length) {
            int mod = index % 5;
            input[index] ^= mod == 0 ? '\"' : mod == 1 ? '\u0006' : mod == 2 ? '\u0015' : mod == 3 ? '\u0001' : '\u0004';
            index++;
        }
        return new String(input).intern();
    }
}
