/*
 * A radio-style action base for one rendering style. The style name is mapped to its index in
 * DispOptConsts.RENDERING_STYLES at construction. propertyChanged marks the action selected when
 * the panel's "rendering" maps to the same index, and actionPerformed passes the index to
 * doSetRendering.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractRenderModeAction extends AbstractPropertyAction {
  
  private static final String RENDERING = "rendering";
  
  private int mode;
  
  public AbstractRenderModeAction(SketchPanel panel, String modeStr) {
    super(panel, RENDERING);
    init(modeStr);
    propertyChanged();
  }
  
  public AbstractRenderModeAction(String modeStr) {
    super(RENDERING);
    init(modeStr);
  }
  
  private void init(String modeStr) {
    mode = findMode(modeStr);
    AbstractExtendedAction.setRadio(this, true);
  }
  
  /**
   * Returns the position in RENDERING_STYLES of the first matching name, or -1 when no entry
   * matches.
   */
  private static int findMode(String modeStr) {
    for (int i = 0; i < DispOptConsts.RENDERING_STYLES.length; ++i) {
      if (DispOptConsts.RENDERING_STYLES[i].equals(modeStr)) {
        return i;
      }
    }
    return -1;
  }
  
  /** @see beldetia.marvin.sketch.swing.actions.AbstractPropertyAction#propertyChanged() */
  protected void propertyChanged() {
    // The mode != -1 guard matters: if both this action's name and the panel's rendering are
    // unknown, both map to -1, yet the action stays unselected.
    AbstractExtendedAction.setSelected(this, mode != -1 && findMode(getPanel().getRendering()) == mode);
  }
  
  /** @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
  public void actionPerformed(ActionEvent e) {
    // Passes the stored index, which is -1 when the name given at construction was not found.
    getPanel().doSetRendering(mode);
  }
  
}
