package beldetia.util;

import beldetia.marvin.beans.splash.MarvinSplashScreen;

import java.awt.GraphicsEnvironment;
import java.net.URL;

/**
 * Shows the splash screen of a program while it starts.
 */
public class SplashScreenUtils {

    /**
     * The programs that have a splash screen.
     */
    public enum Product {
        MarvinSketch, MarvinSketch_NET, MarvinView, MarvinView_NET
    }

    private SplashScreenUtils() {
    }

    /**
     * Shows the image in a window in the middle of the screen until
     * {@link MarvinSplashScreen#disposeSplash()} is called. Nothing is shown without an image or
     * a display.
     */
    public static void showSplashScreen(Product product, URL image) {
        // Returning early keeps headless runs from failing when the window is created.
        if (image == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        // The name of the enum constant is passed, e.g. "MarvinView_NET".
        MarvinSplashScreen.showSplash(product.name(), image);
    }
}
