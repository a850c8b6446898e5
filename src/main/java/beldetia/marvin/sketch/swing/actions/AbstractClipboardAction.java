/*
 * Base for clipboard actions that watch the "selectionChanged" property. Such an action stays
 * enabled only while a panel is set and that panel's editor reports a selection.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

public abstract class AbstractClipboardAction extends AbstractPropertyAction {

  private static final String SELECTION_CHANGED = "selectionChanged";

  public AbstractClipboardAction() {
    super(SELECTION_CHANGED);
    init();
  }

  public AbstractClipboardAction(SketchPanel panel) {
    super(panel, SELECTION_CHANGED);
    init();
  }

  private void init() {
    // Sets the DisabledActionVisibleInPopup value to false for this action while it is disabled.
    putValue("DisabledActionVisibleInPopup", Boolean.FALSE);
  }

  protected void propertyChanged() {
    setEnabled(getPanel() != null && getPanel().getEditor().hasSelection());
  }

}
