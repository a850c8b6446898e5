package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * An action that makes a local instance of itself for a popup menu.
 */
public interface PopupActionProvider {

    /**
     * Returns the action to put into the popup for the given context, or null to leave it out.
     */
    Action createLocalInstance(Context context);
}
