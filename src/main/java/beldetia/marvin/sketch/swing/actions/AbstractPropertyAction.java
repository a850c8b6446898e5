/*
 * Base for actions that react to named property changes of a sketch panel. Once a panel is set,
 * listeners on both the panel and its changeListeners forward each event to propertyChange.
 * propertyChange calls the subclass's propertyChanged when the event names an observed property.
 * setSketchPanel registers listeners for the new panel and calls propertyChanged once, so the
 * state matches it at once.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;

public abstract class AbstractPropertyAction extends AbstractSketchAction {

  private final String[] propertyNames;

  public AbstractPropertyAction(String propertyName) {
    this(new String[]{propertyName});
  }

  public AbstractPropertyAction(String[] propertyNames) {
    // Cloned so that later changes to the caller's array cannot alter which properties are
    // observed.
    this.propertyNames = (String[]) propertyNames.clone();
  }

  public AbstractPropertyAction(SketchPanel panel, String propertyName) {
    this(panel, new String[]{propertyName});
  }

  public AbstractPropertyAction(SketchPanel panel, String[] propertyNames) {
    super(panel);
    this.propertyNames = (String[]) propertyNames.clone();
    init();
  }

  private void init() {
    getPanel().addPropertyChangeListener(new PropertyHandler(this, getPanel()));
    // the canvas fires "selectionChanged" (and the panel "scale", "undo", ...) through changeListeners
    getPanel().changeListeners.addPropertyChangeListener(new PropertyHandler(this, getPanel()));
  }

  protected abstract void propertyChanged();

  public void setSketchPanel(SketchPanel panel) {
    super.setSketchPanel(panel);
    init();
    propertyChanged();
  }

  public final void propertyChange(PropertyChangeEvent evt) {
    // A null property name, which java.beans uses for an unspecified change, counts as a match.
    if (evt.getPropertyName() == null || isObservedProperty(evt.getPropertyName())) {
      propertyChanged();
    }
  }

  private boolean isObservedProperty(String propertyName) {
    // Linear scan with exact, case-sensitive comparison; duplicate names make no difference.
    for (int i = 0; i < propertyNames.length; i++) {
      if (propertyName.equals(propertyNames[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adapter that casts the stored target back to this class and hands it the event.
   */
  private static class PropertyHandler extends WeakPropertyChangeListener {

    public PropertyHandler(AbstractPropertyAction target, SketchPanel source) {
      super(target, source);
    }

    protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
      ((AbstractPropertyAction) target).propertyChange(evt);
    }
  }

}
