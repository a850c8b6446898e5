/*
 * Base for actions that work on the panel's current selection. Subclasses define the selection,
 * when it allows the action, and what to do with it. stateChanged sets enabled from
 * isEnabledFor(getSelection()) on type 0 events. "selectionChanged" events from the panel or its
 * changeListeners re-run stateChanged with a fresh event.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class AbstractSelectionAction extends AbstractContextAction {

  public AbstractSelectionAction() {
  }

  public AbstractSelectionAction(SketchPanel panel) {
    super(panel);
    initListener();
  }

  private void initListener() {
    getPanel().addPropertyChangeListener(new PropertyHandler(this, getPanel()));
    // the canvas fires "selectionChanged" through the panel's changeListeners
    getPanel().changeListeners.addPropertyChangeListener(new PropertyHandler(this, getPanel()));
  }

  public void setSketchPanel(SketchPanel panel) {
    super.setSketchPanel(panel);
    initListener();
  }

  protected abstract Object getSelection();

  protected abstract void actionPerformed(Object selection);

  protected abstract boolean isEnabledFor(Object selection);

  public void stateChanged(SketchChangeEvent e) {
    if (e.getType() == 0) {
      setEnabled(isEnabledFor(getSelection()));
    }
  }

  /**
   * Final, so every invocation goes through the subclass's actionPerformed(Object) with the
   * selection current at that moment.
   */
  public final void actionPerformed(ActionEvent e) {
    actionPerformed(getSelection());
  }

  protected Action createLocalInstance(Object selection) {
    return new Delegate(this, selection);
  }

  /**
   * Returns null when the given selection does not allow the action.
   */
  protected Action createLocalInstanceIfEnabled(Object selection) {
    return isEnabledFor(selection) ? createLocalInstance(selection) : null;
  }

  private static class PropertyHandler extends WeakPropertyChangeListener {

    public PropertyHandler(AbstractSelectionAction target, SketchPanel source) {
      super(target, source);
    }

    protected void propertyChanged(Object target, Object source, PropertyChangeEvent evt) {
      if ("selectionChanged".equals(evt.getPropertyName())) {
        ((AbstractSelectionAction) target).stateChanged();
      }
    }
  }

  /**
   * Copies the parent's name and fixes its enabled state at creation; performing it acts on the
   * captured selection, not the current one.
   */
  private static class Delegate extends AbstractAction {

    private Object selection;
    private AbstractSelectionAction delegate;

    private Delegate(AbstractSelectionAction action, Object selection) {
      this.selection = selection;
      this.delegate = action;
      putValue(NAME, action.getValue(NAME));
      setEnabled(delegate.isEnabledFor(selection));
    }

    public void actionPerformed(ActionEvent ignored) {
      delegate.actionPerformed(selection);
    }
  }
}
