/*
 * Action that calls the panel's doAbbrevGroups when performed.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class AbbrevGroupsAction extends AbstractSketchAction {

  public AbbrevGroupsAction() {
    super();
  }

  public AbbrevGroupsAction(SketchPanel panel) {
    super(panel);
  }

  public void actionPerformed(ActionEvent e) {
    getPanel().doAbbrevGroups();
  }

}
