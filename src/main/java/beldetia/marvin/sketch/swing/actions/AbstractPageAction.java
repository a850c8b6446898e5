/*
 * Base for page actions, which are enabled only while the document exists and its page settings
 * have both paging and multi-page mode turned on.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchChangeEvent;
import beldetia.marvin.sketch.swing.SketchPanel;

public abstract class AbstractPageAction extends AbstractContextAction {

  protected AbstractPageAction() {
  }

  protected AbstractPageAction(SketchPanel panel) {
    super(panel);
    update();
  }

  public void stateChanged(SketchChangeEvent e) {
    // Re-checks on a null event or on event types 0 and 1; all other types are ignored.
    if (e == null || e.getType()==1 || e.getType()==0) {
      update();
    }
  }

  private void update() {
    setEnabled(getDocument() != null && getDocument().getPageSettings().isEnabled() && getDocument().getPageSettings().isMultiPageEnabled());
  }

}
