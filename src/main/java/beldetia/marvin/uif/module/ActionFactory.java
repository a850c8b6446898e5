package beldetia.marvin.uif.module;

import javax.swing.Action;

/**
 * Makes a set of actions at once; each is registered under its ACTION_COMMAND_KEY value.
 */
public interface ActionFactory {

    /**
     * Each action needs its ACTION_COMMAND_KEY set, because GUIModule registers it under that
     * value.
     */
    Action[] createActions();
}
