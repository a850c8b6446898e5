/*
 * Toggle group with two display quality choices, valued 0 and 1, with labels read from
 * dispQualityLabels.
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
 * Display quality options.
 */


public class DispQualityActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {
	
	/**
	 * Each value equals its own position, so VALUES[i] == i.
	 */
	private static final Object[] VALUES = new Object[] {
		new Integer(0),
		new Integer(1)
	};
	
	
	private MolPanel molPanel;


	public DispQualityActions(ResourceBundle rc, MolPanel p) {
		super("dispQuality",
		      VALUES,
		      MStringTokenizer.getStringArrayRC("dispQualityLabels", rc)
		);
		
		molPanel = p;
		addActionListener(this);
	}
	
	
	public void actionPerformed(ActionEvent ev) {
		// The selected index is passed instead of the value; this agrees with VALUES because each
		// value equals its index, e.g. the second choice sends 1.
		molPanel.doSetDispQuality(getSelectedIndex());
	}
	
}
