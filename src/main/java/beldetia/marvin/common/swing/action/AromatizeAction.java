/*
 * Menu action that aromatizes the panel's molecule when built with v true and dearomatizes it when
 * v is false. The same flag picks the command name, the label key and the value passed to
 * doAromatize.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Aromatize/Dearomatize a molecule.
 */


public class AromatizeAction extends MAction {
	
	private static final String[] ACTIONCMD = new String[2];
	private static final String[] LABELKEY = new String[ACTIONCMD.length];
		
	// index 0: dearomatize, index 1: aromatize
	static {
		ACTIONCMD[0] = "dearomatize";
		ACTIONCMD[1] = "aromatize";
		
		LABELKEY[0] = "dearomatize";
		LABELKEY[1] = "aromatize";
	}
	
	
	private MolPanel molPanel;
	private boolean value;
	
	
	public AromatizeAction(ResourceBundle rc, MolPanel p, boolean v) {
		// v ? 1 : 0 turns the flag into an array index; for example, true selects command and
		// label key "aromatize".
		super(ACTIONCMD[v ? 1 : 0], rc.getString(LABELKEY[v ? 1 : 0]));
		molPanel = p;
		value = v;
	}
	
	
	protected void doAction(ActionEvent ev) {
		molPanel.doAromatize(value);
	}
	
}
