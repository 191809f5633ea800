package com.valtarex.lib.dialog;

import java.awt.Component;

import javax.swing.SwingUtilities;

import com.valtarex.lib.log.Log;
import com.valtarex.lib.process.Settings;

/**
 * Static helper methods for showing message dialogs.
 */
public class DialogHelper {
    private static final String[] strings;

    static final Settings settings;
    public static int lastResult = -1;

    /**
     * Shows a message box with the specified parent and message.
     */
    public static void showMessage(Component parent, String message) {
        showMessageThenFocus(parent, message, null);
    }

    /**
     * Shows a message box with the specified parent, message, and
     * component to focus. Off the event dispatch thread the dialog is
     * shown through invokeAndWait.
     */
    public static void showMessageThenFocus(Component parent, String message, Component focus) {
        if (SwingUtilities.isEventDispatchThread()) {
            MessageBox.showMessage(parent, message);
            if (focus == null)
                return;
            focus.requestFocus();
            if (EscapeDialog.openCount == 0)
                return;
        }
        try {
            SwingUtilities.invokeAndWait(new DialogTask(parent, message, focus));
        } catch (Exception exception) {
            Log.warn(strings[2], strings[1]);
            Log.warn(strings[2], strings[3] + message);
            Log.warn(strings[2], strings[0] + exception.getMessage());
        }
    }

    // Unmasks the first character of a one-character string.
    private static char[] xorToChars(String input) {
        final char[] out = input.toCharArray();
        char[] temp = out;

        if (temp.length == 1) {
           out[0] ^= 0x44;
        }

        return out;
    }

    // Unmasks every character with a key that repeats every five characters.
    private static String xorToString(char[] input) {
        int index = 0;
        while (index < input.length) {
            int mod = index % 5;
            input[index] ^= mod == 0 ? '>' : mod == 1 ? '3' : mod == 2 ? ':' : mod == 3 ? '3' : 'D';
            index++;
        }
        return new String(input).intern();
    }

    static {
        strings = new String[]{xorToString(xorToChars("")),
                xorToString(xorToChars("")),
                xorToString(xorToChars("")), xorToString(xorToChars(""))};
        settings = Settings.getInstance(System.getProperties().getProperty(xorToString(xorToChars("")), xorToString(xorToChars(""))));
    }
}
