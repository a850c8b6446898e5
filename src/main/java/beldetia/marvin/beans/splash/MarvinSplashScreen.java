package beldetia.marvin.beans.splash;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The splash window shown while a program starts, and the start of the program behind it.
 */
public class MarvinSplashScreen {

    private static JWindow splash;

    private MarvinSplashScreen() {
    }

    /**
     * Shows the image in an undecorated window in the middle of the screen.
     */
    public static synchronized void showSplash(String name, URL image) {
        // A second call while a splash is up does nothing, so at most one window exists.
        if (splash != null) {
            return;
        }
        final JWindow w = new JWindow();
        w.setName(name);
        w.getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
        w.pack();
        w.setLocationRelativeTo(null);
        w.setVisible(true);
        splash = w;
    }

    /**
     * Hides the splash window, if there is one.
     */
    public static synchronized void disposeSplash() {
        final JWindow w = splash;
        // Cleared under the lock so showSplash can open a new window at once; the old one is
        // disposed later on the event thread.
        splash = null;
        if (w != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    w.dispose();
                }
            });
        }
    }

    /**
     * Calls the main method of the class with the arguments.
     */
    public static void invokeMain(String className, String[] args) {
        try {
            Method main = Class.forName(className).getMethod("main", String[].class);
            // The cast passes the array as the single argument instead of spreading it as varargs.
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            // Unwrapped so callers see what main itself threw; checked exceptions and errors get
            // wrapped.
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
        } catch (Exception e) {
            throw new RuntimeException("Cannot start " + className, e);
        }
    }
}
