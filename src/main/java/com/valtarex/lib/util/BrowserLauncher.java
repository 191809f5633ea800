package com.valtarex.lib.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL in the user's web browser.
 */
public class BrowserLauncher {
    private BrowserLauncher() {
    }

    /**
     * Opens the URL through the desktop where it can browse, else through
     * the platform's opener command.
     */
    public static void openURL(String url) throws IOException, URISyntaxException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(new URI(url));
            return;
        }
        String os = System.getProperty("os.name", "");
        if (os.startsWith("Windows"))
            Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
        else
            Runtime.getRuntime().exec(new String[] { os.startsWith("Mac") ? "open" : "xdg-open", url });
    }
}
