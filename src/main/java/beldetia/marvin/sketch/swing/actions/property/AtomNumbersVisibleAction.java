/*
 * A toggle action for showing atom numbers on the sketch panel. It tracks the "atomNumbersVisible"
 * property for its selected mark and flips the panel flag when triggered.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public class AtomNumbersVisibleAction extends AbstractPropertyAction {
  
  private static final String ATOM_NUMBERS_VISIBLE = "atomNumbersVisible";
  
  public AtomNumbersVisibleAction(SketchPanel panel) {
    super(panel, ATOM_NUMBERS_VISIBLE);
    init();
    propertyChanged();
  }
  
  public AtomNumbersVisibleAction() {
    super(ATOM_NUMBERS_VISIBLE);
    init();
  }
  
  private void init() {
    // Marked as non-radio, so it behaves as an independent toggle instead of as one option of a
    // group.
    AbstractExtendedAction.setRadio(this, false);
  }
  
  /** @see beldetia.marvin.sketch.swing.actions.AbstractPropertyAction#propertyChanged() */
  protected void propertyChanged() {
    AbstractExtendedAction.setSelected(this, getPanel().isAtomNumbersVisible());
  }

  /** @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent) */
  public void actionPerformed(ActionEvent e) {
    // Reads the panel's current state at the time of the click and writes its negation, so every
    // click inverts the flag.
    getPanel().doSetAtomNumbersVisible(!getPanel().isAtomNumbersVisible());
  }

}
