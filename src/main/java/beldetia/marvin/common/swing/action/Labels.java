/*
 * Looks up the labels of the display option actions in a resource bundle, and falls back to the
 * caller's default when the bundle lacks the key.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.util.text.MStringTokenizer;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Labels of the display option actions, with defaults for keys a bundle lacks.
 */
class Labels {

    private Labels() {
    }

    static String get(ResourceBundle rc, String key, String def) {
        try {
            return rc.getString(key);
        } catch (MissingResourceException e) {
            return def;
        }
    }

    /**
     * Only a MissingResourceException from the tokenizer selects the default, so the caller's
     * default array itself is returned; other exceptions pass through.
     */
    static String[] getArray(ResourceBundle rc, String key, String[] def) {
        try {
            return MStringTokenizer.getStringArrayRC(key, rc);
        } catch (MissingResourceException e) {
            return def;
        }
    }
}
