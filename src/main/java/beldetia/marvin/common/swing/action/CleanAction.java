/*
 * Menu action that computes 2D or 3D coordinates. The dimension indexes the command, label key and
 * shortcut arrays and is then passed to doClean.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.SwingUtil;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Calculate 2D or 3D coordinates.
 */


public class CleanAction extends MAction {
	/**
	 * The arrays have length 4 so a dimension can index them directly; slots 0 and 1 stay null.
	 */
	private static final String[] ACTIONCMD = new String[2 + 2];
	private static final String[] LABELKEY = new String[ACTIONCMD.length];
	private static final KeyStroke[] STROKES = new KeyStroke[ACTIONCMD.length];
	
	
	// indexed by dimension
	static {
		ACTIONCMD[2] = "clean2d";
		ACTIONCMD[3] = "clean3d";
		
		LABELKEY[2] = "clean2dLabel";
		LABELKEY[3] = "clean3dLabel";
		
		STROKES[2] = SwingUtil.getCommandKeyStroke('2');
		STROKES[3] = SwingUtil.getCommandKeyStroke('3');
	}
	
	
	private MolPanel molPanel;
	private int dimension;
	
	
	/**
	 * d must be 2 or 3; with 0 or 1, rc.getString receives a null key and throws
	 * NullPointerException. Example: d = 3 gives "clean3d", "clean3dLabel" and the '3' shortcut.
	 */
	public CleanAction(ResourceBundle rc, MolPanel p, int d) {
		super(ACTIONCMD[d], rc.getString(LABELKEY[d]), STROKES[d]);
		molPanel = p;
		dimension = d;
	}
	

	protected void doAction(ActionEvent ev) {
		molPanel.doClean(dimension);
	}
	
}
