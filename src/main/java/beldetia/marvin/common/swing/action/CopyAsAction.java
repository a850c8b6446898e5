/*
 * Menu action that runs the panel's Copy As command.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * CopyAs... action.
 */


public class CopyAsAction extends MAction {
	
	private MolPanel molPanel;
	
	
	public CopyAsAction(ResourceBundle rc, MolPanel p) {
		// The shortcut comes from SwingUtil.getCommandKeyStroke with the key 'K'.
		super("copyAs", rc.getString("copyAs"), SwingUtil.getCommandKeyStroke('K'));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doCopyAs();
	}
	
}
