package beldetia.marvin.uif.action;

import javax.swing.JMenuItem;

/**
 * Actions that provide their own components instead of the default ones.
 */
public interface ComponentProvider {

    /**
     * An action that provides its own menu item.
     */
    interface MenuItemProvider {
        JMenuItem getMenuItem();
    }
}
