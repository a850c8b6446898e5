package beldetia.marvin.beans.splash;

import beldetia.marvin.Sketch;
import beldetia.util.SplashScreenUtils;

public class MSketchSplasher {
    /**
     * Main method, displays the splash screen, starts MarvinSketch
     * and then disposes the splash screen.
     * @param args Command line arguments
     */
    public static void main(String[] args) {

        // displays the splash screen image 
        String splashImageName = System.getProperty("splash");

        SplashScreenUtils.Product splashType = SplashScreenUtils.Product.MarvinSketch;

        // A splash image name containing "-red" selects the MarvinSketch_NET product type.
        if (splashImageName != null && splashImageName.contains("-red")) {
            splashType = SplashScreenUtils.Product.MarvinSketch_NET; 
        }

        // With no "splash" system property, the bundled blue image is loaded relative to the
        // Sketch class.
        SplashScreenUtils.showSplashScreen(
            splashType,
            Sketch.class.getResource(splashImageName != null ? splashImageName : "beans/splash/sketch-splash-blue.jpg")
        );


        
        // starts the load of the Marvin core.
        MarvinSplashScreen.invokeMain("beldetia.marvin.Sketch", args);

        // hides the splash screen
        MarvinSplashScreen.disposeSplash();
    }
}
