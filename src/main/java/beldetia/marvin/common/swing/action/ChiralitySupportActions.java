/*
 * Toggle group of chirality display choices whose option values are MolPanel.RS_OPTIONS in reverse
 * order. Labels from chiralitySupportOptLabels pair with these reversed values by position.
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
 * Chirality display options.
 */


public class ChiralitySupportActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {
	
	private MolPanel molPanel;
	
	public ChiralitySupportActions(ResourceBundle rc, MolPanel p) {
		// options are listed in reverse order of their index
		super("chiralitySupport",
		      new String[] {
			      MolPanel.RS_OPTIONS[2],
				  MolPanel.RS_OPTIONS[1],
				  MolPanel.RS_OPTIONS[0]
			  },
			  MStringTokenizer.getStringArrayRC("chiralitySupportOptLabels", rc)
		);
		
		molPanel = p;
		addActionListener(this);
	}
	
	
	public void actionPerformed(ActionEvent ev) {
		// This undoes the reversal; the first button (RS_OPTIONS[2]) gives 2 - 0 = 2, and the last
		// gives 0, so the panel receives the RS_OPTIONS index of the chosen value.
		molPanel.doSetChiralitySupport(2 - getSelectedIndex());
	}
	
}
