/*
 * A toggle action for the visibility of E/Z labels on the sketch panel. It follows the "ezVisible"
 * property for its selected mark and inverts that panel setting when triggered.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class EZLabelsVisibleAction extends AbstractPropertyAction {

  private static final String EZ_VISIBLE = "ezVisible";

  public EZLabelsVisibleAction(SketchPanel panel) {
    super(panel, EZ_VISIBLE);
    init();
    propertyChanged();
  }

  public EZLabelsVisibleAction() {
    super(EZ_VISIBLE);
    init();
  }

  private void init() {
    AbstractExtendedAction.setRadio(this, false);
  }

  /**
   * The panel's flag is the only source of state, and the action keeps no copy of it.
   */
  private boolean isSelected() {
    return getPanel().isEzVisible();
  }

  /** @see beldetia.marvin.sketch.swing.actions.AbstractPropertyAction#propertyChanged() */
  protected void propertyChanged() {
    AbstractExtendedAction.setSelected(this, isSelected());
  }

  /** @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent) */
  public void actionPerformed(ActionEvent e) {
    // The new value is the negation of the panel's flag at click time, passed to setEzVisible.
    getPanel().setEzVisible(!isSelected());
  }

}
