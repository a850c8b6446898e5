/*
 * Toggle action that passes its selected state to the panel to draw or hide atom properties.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Draw/hide atom properties.
 */


public class AtomPropertiesVisibleAction extends ToggleButtonAction {
	
	private MolPanel molPanel;
	
	
	public AtomPropertiesVisibleAction(ResourceBundle rc, MolPanel p) {
		// ResourceBundle.getString throws MissingResourceException if atomPropertiesVisibleLabel
		// is absent.
		super("atomPropertiesVisible", rc.getString("atomPropertiesVisibleLabel"));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doSetAtomPropertiesVisible(isSelected());
	}
	
}
