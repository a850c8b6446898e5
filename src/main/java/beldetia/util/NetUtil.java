package beldetia.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/** Network helpers. */
public final class NetUtil {
    private NetUtil() {
    }

    /**
     * Opens the URL in the default browser.
     * @throws IOException if there is no browser or it cannot be started
     */
    public static void openURL(String url) throws IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("no browser available to open " + url);
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException ex) {
            throw new IOException("invalid URL: " + url, ex);
        }
    }
}
