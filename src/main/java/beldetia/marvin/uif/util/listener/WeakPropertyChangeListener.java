package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Property change listener that holds its target weakly, so a source does not keep the target
 * alive. Once the target is gone the listener removes itself from the source.
 */
public abstract class WeakPropertyChangeListener implements PropertyChangeListener {

    private final WeakReference<Object> target;
    /**
     * The source is also held weakly, so this listener keeps neither side alive.
     */
    private final WeakReference<Object> source;

    public WeakPropertyChangeListener(Object target, Object source) {
        this.target = new WeakReference<Object>(target);
        this.source = new WeakReference<Object>(source);
    }

    public final void propertyChange(PropertyChangeEvent evt) {
        Object t = target.get();
        Object s = source.get();
        // Once the target is gone, events are dropped and the listener detaches itself. If the
        // source is gone too, there is nothing to detach from.
        if (t == null) {
            if (s != null) {
                removeFrom(s);
            }
            return;
        }
        // The source may already be null here while the target is still alive.
        propertyChanged(t, s, evt);
    }

    private void removeFrom(Object s) {
        try {
            // Reflection is used because the source can be of any type. Only a public one-argument
            // removePropertyChangeListener is found.
            Method m = s.getClass().getMethod("removePropertyChangeListener",
                                              PropertyChangeListener.class);
            m.invoke(s, this);
        } catch (Exception e) {
            // the source has no way to remove listeners; the listener just stays idle
        }
    }

    /**
     * Called for each event while the target is alive.
     */
    protected abstract void propertyChanged(Object target, Object source, PropertyChangeEvent evt);
}
