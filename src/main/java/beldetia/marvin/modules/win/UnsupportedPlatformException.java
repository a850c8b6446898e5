package beldetia.marvin.modules.win;

public class UnsupportedPlatformException extends Exception {
}
