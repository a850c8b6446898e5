/*
 * A radio-style action base for one implicit-hydrogen display level on the sketch panel. It
 * refreshes when rendering, implicitH or carbonVisibility change. propertyChanged recomputes the
 * enabled state and the selected mark from the panel, and actionPerformed stores this level.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractImplicitHAction extends AbstractPropertyAction {
  
  private static final String RENDERING = "rendering";
  
  private static final String IMPLICIT_H = "implicitH";
  
  private static final String CARBON_VISIBILITY = "carbonVisibility";
  
  /**
   * These property names are passed to the superclass so that propertyChanged runs when any of
   * them changes.
   */
  private static final String[] PROPERTIES = {RENDERING, IMPLICIT_H, CARBON_VISIBILITY};
  
  private String level;
  
  public AbstractImplicitHAction(String level) {
    super(PROPERTIES);
    init(level);
  }
  
  public AbstractImplicitHAction(SketchPanel panel, String level) {
    super(panel, PROPERTIES);
    init(level);
    propertyChanged();
  }
  
  private void init(String level) {
    this.level = level;
    AbstractExtendedAction.setRadio(this, true);
  }
  
  /**
   * Subclass hook with a default of false. A subclass that returns true is disabled while carbon
   * visibility is "off".
   */
  protected boolean needVisibleCarbon() {
    return false;
  }
  
  private boolean isSelected() {
    return level.equals(getImplicitH());
  }
  
  private String getImplicitH() {
    String implicitH = getPanel().getImplicitH();
    // The reported level is normalized: with carbon visibility "off" and the panel at "all" or
    // "heteroterm", the result is "hetero", so only the "hetero" action shows as selected.
    if (isCarbonVisible() && ("all".equals(implicitH) || "heteroterm".equals(implicitH))) {
      return "hetero";
    }
    return implicitH;
  }
  
  /** @see beldetia.marvin.sketch.swing.actions.AbstractPropertyAction#propertyChanged() */
  protected void propertyChanged() {
    // A disabled action is never marked selected, even if its level matches the panel's.
    setEnabled(getPanel().isImplicitHEnabled() && !(needVisibleCarbon() && isCarbonVisible()));
    AbstractExtendedAction.setSelected(this, isEnabled() && isSelected());
  }

  // true when the carbon visibility option is "off"
  private boolean isCarbonVisible() {
    return "off".equals(getPanel().getCarbonVisibility());
  }
  
  /** @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent) */
  public void actionPerformed(ActionEvent e) {
    // The level is stored as given, without the "hetero" normalization used when reading it.
    getPanel().setImplicitH(level);
  }
}
