/*
 * Menu action that asks the panel to open its background color chooser.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Color chooser for background.
 */


public class ChoosebgAction extends MAction {
	
	private MolPanel molPanel;	
	
	public ChoosebgAction(ResourceBundle rc, MolPanel p) {
		// The command name and the resource key are both "choosebg".
		super("choosebg", rc.getString("choosebg"));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doChoosebg();
	}
	
}
