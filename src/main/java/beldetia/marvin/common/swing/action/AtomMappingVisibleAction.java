/*
 * Toggle action that passes its selected state to the panel to draw or hide atom-atom mapping.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Draw/hide atom-atom mapping of a MolPanel.
 */


public class AtomMappingVisibleAction extends ToggleButtonAction {
	
	private MolPanel molPanel;
	
	
	public AtomMappingVisibleAction(ResourceBundle rc, MolPanel p) {
		// ResourceBundle.getString throws MissingResourceException if atomMappingVisibleLabel is
		// absent.
		super("atomMappingVisible", rc.getString("atomMappingVisibleLabel"));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doSetAtomMappingVisible(isSelected());
	}
	
}
