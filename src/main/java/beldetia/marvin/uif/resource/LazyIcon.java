/*
 * Defers looking up a named icon until it is first painted or measured, then keeps the result; a
 * name with no icon paints nothing and measures zero by zero.
 */
package beldetia.marvin.uif.resource;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Icon named in the icon repository, made when first painted or measured.
 */
public class LazyIcon implements Icon {

    private final String name;
    private Icon icon;
    /**
     * Set after the first lookup, so a null result is remembered and not looked up again.
     */
    private boolean loaded;

    public LazyIcon(String name) {
        this.name = name;
    }

    private Icon getIcon() {
        if (!loaded) {
            icon = IconRepository.getIcon(name);
            loaded = true;
        }
        return icon;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon i = getIcon();
        if (i != null) {
            i.paintIcon(c, g, x, y);
        }
    }

    public int getIconWidth() {
        Icon i = getIcon();
        return i != null ? i.getIconWidth() : 0;
    }

    public int getIconHeight() {
        Icon i = getIcon();
        return i != null ? i.getIconHeight() : 0;
    }
}
