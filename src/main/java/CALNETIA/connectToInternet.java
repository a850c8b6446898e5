package CALNETIA;

import java.io.IOException;

/**
 * Opens an address in the user's browser. The browser command is the setting
 * calnetia.browser, by default xdg-open.
 */
public class connectToInternet {

    public connectToInternet(String url) {
        try {
            // The address goes to the command as one argument, not through a shell, so spaces in
            // it are not split. The process is not waited for.
            new ProcessBuilder(System.getProperty("calnetia.browser", "xdg-open"), url).inheritIO().start();
        } catch (IOException ex) {
            logWindow.updateLog("Could not open " + url + ": " + ex.getMessage() + "\n");
        }
    }
}
