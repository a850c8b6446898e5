/*
 * Base for save actions. Their enabled state copies the panel's isWriteEnabled whenever a panel is
 * given, at construction or through setSketchPanel, and this class reads it at no other time.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

public abstract class AbstractSaveAction extends AbstractSketchAction {

  public AbstractSaveAction(SketchPanel panel) {
    super(panel);
    init();
  }

  public AbstractSaveAction() {
  }

  private void init() {
    setEnabled(getPanel().isWriteEnabled());
  }
  
  public void setSketchPanel(SketchPanel panel) {
    super.setSketchPanel(panel);
    init();
  }
}
