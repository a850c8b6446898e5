/*
 * Menu action that sets the panel background to white or black. A single index chosen at
 * construction selects the command, the label key and the color.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.MAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Change background color.
 */


public class BgAction extends MAction {
	
	/**
	 * WHITE and BLACK index all three arrays, so w must be 0 or 1; any other value throws
	 * ArrayIndexOutOfBoundsException in the constructor.
	 */
	public static final int WHITE = 0;
	public static final int BLACK = 1;

    private static Color[] COLORS = new Color[2];
	
	private static final String[] CMDS = new String[COLORS.length];
	private static final String[] LABELKEY = new String[COLORS.length];
	
	static {
		COLORS[WHITE] = Color.white;
		COLORS[BLACK] = Color.black;
		
		CMDS[WHITE] = "whitebg";
		CMDS[BLACK] = "blackbg";
		
		LABELKEY[WHITE] = "whitebg";
		LABELKEY[BLACK] = "blackbg";
	}
	
	
	private MolPanel molPanel;
	private int which;
	
	public BgAction(ResourceBundle rc, MolPanel p, int w) {
		super(CMDS[w], rc.getString(LABELKEY[w]));
		molPanel = p;
		which = w;
	}
	
	
	protected void doAction(ActionEvent ev) {
		// Example: which = BLACK (1) passes Color.black.
		molPanel.doBg(COLORS[which]);
	}
	
	
}
