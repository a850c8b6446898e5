package beldetia.marvin.uif.action;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects a popup menu is opened for (the pointed atom, bond, graphics object, the selection
 * document ...). Actions look up what they work on by type.
 */
public class Context {

    private final List<Object> objects = new ArrayList<Object>();

    public Context(Object... objects) {
        for (Object o : objects) {
            add(o);
        }
    }

    public void add(Object o) {
        // Nulls are dropped, so callers may pass absent objects freely.
        if (o != null) {
            objects.add(o);
        }
    }

    /**
     * Returns the first object that is an instance of the given type, or null.
     */
    public <T> T lookup(Class<T> type) {
        // Objects are searched in the order added, so when several match, the earliest wins.
        for (Object o : objects) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }
}
