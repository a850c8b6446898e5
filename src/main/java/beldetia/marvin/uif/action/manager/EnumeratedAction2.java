package beldetia.marvin.uif.action.manager;

import javax.swing.Action;

/**
 * An action class that is instantiated once for each constant of an enum type; each instance is
 * registered under "id.CONSTANT".
 */
public interface EnumeratedAction2<T extends Enum<T>> extends Action {

    Class<T> getType();

    void setValue(T value);
}
