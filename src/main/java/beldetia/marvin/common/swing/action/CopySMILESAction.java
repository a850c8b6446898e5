/*
 * Menu action that asks the panel to copy the molecule as SMILES.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Copy as SMILES action.
 */


public class CopySMILESAction extends MAction {

	private MolPanel molPanel;


	public CopySMILESAction(ResourceBundle rc, MolPanel p) {
		// The shortcut comes from SwingUtil.getCommandKeyStroke with the key 'L'.
		super("copySMILES", rc.getString("copySMILES"), SwingUtil.getCommandKeyStroke('L'));
		molPanel = p;
	}


	protected void doAction(ActionEvent ev) {
		molPanel.doCopySMILES();
	}

}
