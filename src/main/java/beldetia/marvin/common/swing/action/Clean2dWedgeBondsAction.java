/*
 * Menu action that asks the panel to recalculate wedge bonds.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Recalculate wedge bonds.
 */


public class Clean2dWedgeBondsAction extends MAction {
	
	private MolPanel molPanel;
	
	
	public Clean2dWedgeBondsAction(ResourceBundle rc, MolPanel p) {
		// The shortcut comes from SwingUtil.getCommandKeyStroke with the key 'B'.
		super("clean2dWedgeBonds", rc.getString("clean2dWedgeBondsLabel"), SwingUtil.getCommandKeyStroke('B'));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doClean2dWedgeBonds();
	}
	
}
