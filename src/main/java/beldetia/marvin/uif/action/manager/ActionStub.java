package beldetia.marvin.uif.action.manager;

import javax.swing.Action;

/**
 * Placeholder registered instead of an action that is made only when it is first needed.
 */
public interface ActionStub extends Action {

    /**
     * Makes the real action.
     */
    Action newInstance();

    /**
     * Tells whether newInstance may return null.
     */
    boolean canReturnNull();
}
