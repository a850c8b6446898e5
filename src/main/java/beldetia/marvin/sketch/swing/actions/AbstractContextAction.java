/*
 * Base for actions driven by sketch change events. Whether the panel is given at construction or
 * later through setSketchPanel, the action registers itself as a SketchChangeListener on it.
 * setSketchPanel also sends one event for the new panel at once, so the subclass computes its
 * state immediately.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchChangeListener;
import beldetia.marvin.sketch.swing.SketchPanel;

public abstract class AbstractContextAction extends AbstractSketchAction implements SketchChangeListener {

  public AbstractContextAction() {
    super();
  }

  public AbstractContextAction(SketchPanel panel) {
    super(panel);
    init();
  }

  /**
   * Lets subclasses re-run stateChanged with a fresh event built from the current panel.
   */
  protected final void stateChanged() {
    stateChanged(new SketchChangeEvent(getPanel()));
  }

  private void init() {
    getPanel().addSketchChangeListener(this);
  }

  public void setSketchPanel(SketchPanel panel) {
    super.setSketchPanel(panel);
    init();
    stateChanged(new SketchChangeEvent(panel));
  }

}
