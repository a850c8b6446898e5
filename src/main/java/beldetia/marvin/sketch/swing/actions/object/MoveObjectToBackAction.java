/*
 * Handles "send to back" for the sketch: a selected drawing object is moved to the back by the
 * canvas, and a selected bond is arranged behind crossing bonds by the editor. getSelection picks
 * the target, isEnabledFor decides whether it qualifies, and actionPerformed applies the change.
 * For popup menus, createLocalInstance looks up a target from the context and builds an instance
 * bound to it.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;
import beldetia.struc.MolBond;

import javax.swing.Action;

public class MoveObjectToBackAction extends AbstractSelectionAction implements PopupActionProvider {
  
  public MoveObjectToBackAction() {
  }

  public MoveObjectToBackAction(SketchPanel panel) {
    super(panel);
    stateChanged();
  }

  /** @see beldetia.marvin.sketch.swing.actions.AbstractSelectionAction#actionPerformed(java.lang.Object) */
  protected void actionPerformed(Object selection) {
    if (selection instanceof MObject) {
      getCanvas().moveObjectToBack((MObject) selection);

    } else if (selection instanceof MolBond) {
      MolBond bond = (MolBond) selection;
      // Bonds are handled by the editor's crossing-bond arrangement. When canArrangeCrossingBond
      // refuses, the action does nothing instead of calling arrangeCrossingBond.
      if (getEditor().canArrangeCrossingBond(bond, MolEditor.ARRANGE_BACK)) {
        getEditor().arrangeCrossingBond(bond, MolEditor.ARRANGE_BACK);
      }
    }
  }

  /** @see beldetia.marvin.sketch.swing.actions.AbstractSelectionAction#getSelection() */
  protected Object getSelection() {
    // A selected MObject takes priority, so the selected bond is used only when no object is
    // selected.
    if (getSelectedMObject() != null) {
      return getSelectedMObject();
    } else {
      return getSelectedBond();
    }
  }

  /** @see beldetia.marvin.sketch.swing.actions.AbstractSelectionAction#isEnabledFor(java.lang.Object) */
  protected boolean isEnabledFor(Object selection) {
    // Objects always qualify, but bonds qualify only for a two-dimensional molecule: if
    // getMolDim() returns 3, a selected bond leaves the action disabled.
    return selection instanceof MObject ||
        (selection instanceof MolBond && getEditor().getMolDim() == 2);
  }

  /** @see beldetia.marvin.uif.action.PopupActionProvider#createLocalInstance(beldetia.marvin.uif.action.Context) */
  public Action createLocalInstance(Context context) {
    // An object found in the popup context is tried before a bond. If neither is found, null is
    // returned and no local action is offered.
    Object result = lookupContainedMObject(context);
    if (result == null) {
      result = lookupBond(context);
    }
    return result != null ? createLocalInstance(result) : null;
  }

}
