/*
 * A radio-style action base that selects one named display color scheme on the sketch panel. The
 * scheme name is resolved to its index in DispOptConsts.COLOR_SCHEMES at construction.
 * propertyChanged keeps the selected mark in step with the panel's "colorScheme" property, and
 * actionPerformed applies the index.
 */
package beldetia.marvin.sketch.swing.actions.property;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractPropertyAction;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;

import java.awt.event.ActionEvent;

public abstract class AbstractColorSchemeAction extends AbstractPropertyAction {
  
  private static final String COLOR_SCHEME = "colorScheme";
  
  private String scheme;
  /**
   * The index of scheme in COLOR_SCHEMES, which is what doSetColorScheme takes.
   */
  private int schemeID;
  
  public AbstractColorSchemeAction(SketchPanel panel, String scheme) {
    super(panel, COLOR_SCHEME);
    init(scheme);
    propertyChanged();
  }
  
  public AbstractColorSchemeAction(String scheme) {
    super(COLOR_SCHEME);
    init(scheme);
  }
  
  private void init(String scheme) {
    this.scheme = scheme;
    schemeID = getSchemeID(scheme);
    AbstractExtendedAction.setRadio(this, true);
  }
  
  /**
   * Linear search by name. A name that is not listed throws IllegalArgumentException, so a
   * subclass with a bad scheme fails at construction.
   */
  private static int getSchemeID(String scheme) {
    for (int i = 0; i < DispOptConsts.COLOR_SCHEMES.length; ++i) {
      if (DispOptConsts.COLOR_SCHEMES[i].equals(scheme)) {
        return i;
      }
    }
    throw new IllegalArgumentException("Unknown color scheme: " + scheme);
  }
  
  /** @see beldetia.marvin.sketch.swing.actions.AbstractPropertyAction#propertyChanged() */
  protected void propertyChanged() {
    // Radio marking follows a string comparison between this scheme's name and the panel's current
    // scheme.
    AbstractExtendedAction.setSelected(this, isSchemeSelected());
  }
  
  private boolean isSchemeSelected() {
    return scheme.equals(getPanel().getColorScheme());
  }
  
  /** @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent) */
  public void actionPerformed(ActionEvent e) {
    // Clicking the already active scheme does not call doSetColorScheme again.
    if (!isSchemeSelected()) {
      getPanel().doSetColorScheme(schemeID);
    }
  }
}
