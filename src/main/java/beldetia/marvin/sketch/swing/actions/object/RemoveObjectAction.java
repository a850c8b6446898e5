/*
 * Deletes a selected drawing object from the canvas, from either the current selection or a popup
 * context. Only MObject selections enable it. In a popup, an object that is selectable inside
 * another object is replaced by its container before the bound instance is built.
 */
package beldetia.marvin.sketch.swing.actions.object;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.actions.AbstractSelectionAction;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MObject;

import javax.swing.Action;

public class RemoveObjectAction extends AbstractSelectionAction implements PopupActionProvider {
  
  public RemoveObjectAction() {
  }

  public RemoveObjectAction(SketchPanel panel) {
    super(panel);
    stateChanged();
  }

  /** @see beldetia.marvin.sketch.swing.actions.AbstractSelectionAction#actionPerformed(java.lang.Object) */
  protected void actionPerformed(Object selection) {
    // The cast relies on the selection being an MObject, the only kind isEnabledFor accepts.
    getCanvas().removeObject((MObject) selection);
  }

  /** @see beldetia.marvin.sketch.swing.actions.AbstractSelectionAction#getSelection() */
  protected Object getSelection() {
    return getSelectedMObject();
  }

  /** @see beldetia.marvin.sketch.swing.actions.AbstractSelectionAction#isEnabledFor(java.lang.Object) */
  protected boolean isEnabledFor(Object selection) {
    return selection instanceof MObject;
  }

  /** @see beldetia.marvin.uif.action.PopupActionProvider#createLocalInstance(beldetia.marvin.uif.action.Context) */
  public Action createLocalInstance(Context context) {
    MObject object = context.lookup(MObject.class);
    // For an internally selectable object, the editor's container object becomes the target, so
    // the popup removes the enclosing object. A null container yields no action.
    if (object != null && object.isInternalSelectable()) {
      object = getEditor().getContainerMObject(object);
    }
    return object != null ? createLocalInstance(object) : null;
  }

}
