/*
 * Toggle group of coloring schemes whose values are COLOR_SCHEMES from DispOptConsts, with labels
 * from colorSchemeLabels.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Coloring scheme options.
 */


public class ColorSchemeActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {
	
	private MolPanel molPanel;
	
	public ColorSchemeActions(ResourceBundle rc, MolPanel p) {
		super("colorScheme",
		      COLOR_SCHEMES,
			  MStringTokenizer.getStringArrayRC("colorSchemeLabels", rc)
		);
		
		molPanel = p;
		addActionListener(this);
	}
	
	
	public void actionPerformed(ActionEvent ev) {
		// The panel receives the selected position rather than the value, so the order of
		// COLOR_SCHEMES defines the scheme numbering.
		molPanel.doSetColorScheme(getSelectedIndex());
	}
	
}
