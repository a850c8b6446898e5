/*
 * Toggle action that passes its selected state to the panel to show or hide atom symbols.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Show/hide atom symbols.
 */


public class AtomSymbolsVisibleAction extends ToggleButtonAction {
	
	private MolPanel molPanel;
	
	
	public AtomSymbolsVisibleAction(ResourceBundle rc, MolPanel p) {
		// ResourceBundle.getString throws MissingResourceException if atomSymbolsVisibleLabel is
		// absent.
		super("atomSymbolsVisible", rc.getString("atomSymbolsVisibleLabel"));
		molPanel = p;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doSetAtomSymbolsVisible(isSelected());
	}
	
}
