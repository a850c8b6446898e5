/*
 * Toggle action that passes its selected state to the panel's absolute chirality label setting.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Toggle absolute chirality labels of a MolPanel.
 */


public class AbsLabelVisibleAction extends ToggleButtonAction {
	
	private MolPanel molPanel;
	
	
	public AbsLabelVisibleAction(ResourceBundle rc, MolPanel p) {
		// ResourceBundle.getString throws MissingResourceException if absLabelVisibleLabel is
		// absent.
		super("absLabelVisible", rc.getString("absLabelVisibleLabel"));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doSetAbsLabelVisible(isSelected());
	}
	
}
