/*
 * Menu action that asks the panel for 3D conformer selection.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * 3D conformer selection.
 */


public class Clean3dSelConfAction  extends MAction {
	
	private MolPanel molPanel;
	
	
	public Clean3dSelConfAction(ResourceBundle rc, MolPanel p) {
		// The shortcut comes from SwingUtil.getCommandKeyStroke with the key 'F'.
		super("clean3dSelConf", rc.getString("clean3dSelConfLabel"), SwingUtil.getCommandKeyStroke('F'));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doClean3dSelConf();
	}
	
}
