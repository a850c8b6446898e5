package beldetia.marvin.uif.action.manager;

import javax.swing.Action;

/**
 * An action class that is instantiated once for each of its values; each instance is registered
 * under "id.value".
 */
public interface EnumeratedAction<T> extends Action {

    T[] getValues();

    void setValue(T value);
}
