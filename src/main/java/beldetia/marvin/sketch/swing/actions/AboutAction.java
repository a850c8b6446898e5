/*
 * Action that calls the panel's doHelp with argument 4, and does nothing when no panel is set.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.Context;
import beldetia.marvin.uif.action.PopupActionProvider;
import beldetia.struc.MSelectionDocument;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AboutAction extends AbstractSketchAction implements PopupActionProvider {

  public AboutAction(SketchPanel panel) {
    super(panel);
  }

  public AboutAction() {
    super();
  }

  public void actionPerformed(ActionEvent e) {
    if (getPanel() != null) {
      getPanel().doHelp(4);
    }
  }

  /**
   * For popups, returns this same shared instance only when the context's selection document
   * exists and is empty, that is, when nothing is selected; otherwise it returns null.
   */
  public Action createLocalInstance(Context context) {
    MSelectionDocument selection = lookupSelectionDocument(context);
    return (selection != null && selection.isEmpty()) ? this : null;
  }
}
