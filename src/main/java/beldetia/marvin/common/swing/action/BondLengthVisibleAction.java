/*
 * Toggle action that passes its selected state to the panel to show or hide bond lengths.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Show/hide bond length.
 */


public class BondLengthVisibleAction extends ToggleButtonAction {

	private MolPanel molPanel;
	
	
	public BondLengthVisibleAction(ResourceBundle rc, MolPanel p) {
		// ResourceBundle.getString throws MissingResourceException if bondLengthVisibleLabel is
		// absent.
		super("bondLengthVisible", rc.getString("bondLengthVisibleLabel"));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doSetBondLengthVisible(isSelected());
	}
	
}
