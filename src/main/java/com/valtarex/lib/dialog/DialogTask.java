package com.valtarex.lib.dialog;

import java.awt.Component;

/**
 * Shows a message box on the event dispatch thread, then moves the
 * focus to the given component.
 */
public class DialogTask implements Runnable {
    private final Component parent;
    private final String message;
    private final Component focus;

    public DialogTask(Component parent, String message, Component focus) {
        this.parent = parent;
        this.message = message;
        this.focus = focus;
    }

    public void run() {
        MessageBox.showMessage(parent, message);
        if (focus != null)
            focus.requestFocus();
    }
}
