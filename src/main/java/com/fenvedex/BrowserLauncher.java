package com.fenvedex;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web address in the desktop's browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openUrl(String url) throws Exception {
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        Desktop.getDesktop().browse(new URI(url));
    }
}
