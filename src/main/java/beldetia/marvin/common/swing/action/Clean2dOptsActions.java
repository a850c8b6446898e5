/*
 * Toggle group of 2D depiction options. Both the option values and their labels are string arrays
 * read from the resource bundle and paired by position.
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
 * 2D-depiction options.
 */


public class Clean2dOptsActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {
	
	private MolPanel molPanel;


	public Clean2dOptsActions(ResourceBundle rc, MolPanel p) {
		super("clean2dOpts",
		      MStringTokenizer.getStringArrayRC("clean2dOpts", rc),
		      MStringTokenizer.getStringArrayRC("clean2dOptLabels", rc)
		);
		
		molPanel = p;
		addActionListener(this);
	}
	
	
	public void actionPerformed(ActionEvent ev) {
		// The cast relies on the option values being the strings read under clean2dOpts.
		molPanel.doSetClean2dOpts((String)getValue());
	}
	
}
