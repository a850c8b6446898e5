/*
 * A radio-style action base for one display quality value. It watches the panel's "dispQuality"
 * property, marks itself selected when the panel's quality equals its own integer, and sets that
 * integer when triggered.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractQualityAction extends AbstractPropertyAction {
  
  private int quality;
  
  public AbstractQualityAction(int quality) {
    super("dispQuality");
    init(quality);
  }
  
  public AbstractQualityAction(SketchPanel panel, int quality) {
    super(panel, "dispQuality");
    init(quality);
    propertyChanged();
  }
  
  private void init(int quality) {
    AbstractExtendedAction.setRadio(this, true);
    this.quality = quality;
  }
  
  /** @see beldetia.marvin.sketch.swing.actions.AbstractPropertyAction#propertyChanged() */
  protected void propertyChanged() {
    // An exact integer match decides selection, so at most one quality action with a distinct
    // value is marked.
    AbstractExtendedAction.setSelected(this, getPanel().getDispQuality() == quality);
  }
  
  /** @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent) */
  public void actionPerformed(ActionEvent e) {
    // The quality is applied unconditionally, even when it is already the panel's current value.
    getPanel().setDispQuality(quality);
  }
}
