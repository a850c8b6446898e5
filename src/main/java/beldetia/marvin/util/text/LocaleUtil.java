package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads resource bundles in the default locale when it is among the supported ones.
 */
public class LocaleUtil {
    private LocaleUtil() {
    }

    /**
     * @param name the bundle name
     * @param locales the supported locales, comma or space separated (e.g. "en,de,ja"), or null
     *        to allow any
     * @return the bundle, or null if there is none
     */
    public static ResourceBundle getResourceBundle(String name, String locales) {
        Locale loc = Locale.getDefault();
        // An unsupported default locale falls back to Locale.ROOT, the base bundle.
        if (locales != null && !supported(locales, loc)) {
            loc = Locale.ROOT;
        }
        try {
            return ResourceBundle.getBundle(name, loc);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    private static boolean supported(String locales, Locale loc) {
        for (String l : locales.split("[,\\s]+")) {
            // Matches either the language alone (de) or the full locale string (de_CH), ignoring
            // case.
            if (l.equalsIgnoreCase(loc.getLanguage()) || l.equalsIgnoreCase(loc.toString())) {
                return true;
            }
        }
        return false;
    }
}
