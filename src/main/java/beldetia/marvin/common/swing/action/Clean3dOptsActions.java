/*
 * Toggle group of 3D depiction options, with values and labels read as string arrays from the
 * resource bundle and paired by position.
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
 * 3D-depiction options.
 */


public class Clean3dOptsActions extends ToggleButtonActionGroup implements ActionListener, DispOptConsts {
	
	private MolPanel molPanel;
	
	public Clean3dOptsActions(ResourceBundle rc, MolPanel p) {
		super("clean3dOpts",
		      MStringTokenizer.getStringArrayRC("clean3dOpts", rc),
		      MStringTokenizer.getStringArrayRC("clean3dOptLabels", rc)
		);
		
		molPanel = p;
		addActionListener(this);
	}
	
	
	public void actionPerformed(ActionEvent ev) {
		// The cast relies on the option values being the strings from clean3dOpts; this calls
		// setClean3dOpts rather than a do-prefixed method.
		molPanel.setClean3dOpts((String)getValue());
	}
	
}
