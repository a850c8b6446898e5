/*
 * Toggle action that passes its selected state to the panel to draw or hide atom numbers.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Draw/hide atom numbers.
 */


public class AtomNumbersVisibleAction extends ToggleButtonAction {
	
	private MolPanel molPanel;
	
	
	public AtomNumbersVisibleAction(ResourceBundle rc, MolPanel p) {
		// ResourceBundle.getString throws MissingResourceException if atomNumbersVisibleLabel is
		// absent.
		super("atomNumbersVisible", rc.getString("atomNumbersVisibleLabel"));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doSetAtomNumbersVisible(isSelected());
	}
	
}
