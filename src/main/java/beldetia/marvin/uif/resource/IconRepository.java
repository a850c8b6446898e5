package beldetia.marvin.uif.resource;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons by name. A name "scheme:rest" is made by the factory registered for the scheme; any
 * other name is a class path resource.
 */
public class IconRepository {

    /**
     * Makes the icons of one scheme.
     */
    public interface Factory {
        Icon getIcon(String name);
    }

    private static final Map<String, Factory> repositories = new HashMap<String, Factory>();
    private static final Map<String, Icon> cache = new HashMap<String, Icon>();

    private IconRepository() {
    }

    public static synchronized void addRepository(String scheme, Factory factory) {
        repositories.put(scheme, factory);
    }

    /**
     * Returns the icon of the name, or null if there is none.
     */
    public static synchronized Icon getIcon(String name) {
        if (name == null) {
            return null;
        }
        // containsKey is used so a name that has no icon is cached as null and not looked up
        // again.
        if (cache.containsKey(name)) {
            return cache.get(name);
        }
        Icon icon = null;
        int i = name.indexOf(':');
        // With no colon, or a colon at index 0, there is no scheme. A scheme without a registered
        // factory also falls back to the class path.
        Factory f = i > 0 ? repositories.get(name.substring(0, i)) : null;
        if (f != null) {
            // The factory gets the whole name, scheme included.
            icon = f.getIcon(name);
        } else {
            // The name is made absolute so it resolves from the class path root, not from this
            // package.
            URL url = IconRepository.class.getResource(name.startsWith("/") ? name : "/" + name);
            icon = url != null ? new ImageIcon(url) : null;
        }
        cache.put(name, icon);
        return icon;
    }
}
