package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Told when a panel replaces its menu bar (e.g. the sketcher's menus are reconfigured).
 */
public abstract class MenuBarChangeListener {
    /**
     * Called with the menu bar the panel uses from now on.
     */
    public abstract void menuBarChanged(JMenuBar menubar);
}
