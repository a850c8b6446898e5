package beldetia.util;

import java.awt.Desktop;
import java.net.URI;

/** Network helpers. */
public final class NetUtil {
    private NetUtil() {
    }

    /**
     * Opens the URL in the default browser. A failure (no browser, bad URL) is reported on
     * System.err; nothing is thrown.
     */
    public static void openURL(String url) {
        try {
            // Both support levels are checked first, since browse() cannot work without the
            // desktop or the BROWSE action.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                System.err.println("No browser available to open " + url);
                return;
            }
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception ex) {
            System.err.println("Cannot open " + url + ": " + ex);
        }
    }
}
