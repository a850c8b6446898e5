package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action whose menu entries are computed each time the menu is shown.
 */
public interface DynamicMenuProvider {

    /**
     * Asked again on each showing, so the result may differ every time.
     */
    Action[] getMenuItems();
}
