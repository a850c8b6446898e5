/*
 * Toggle group with one choice per aromatization method; whenever the selection changes, the
 * chosen method code goes to the panel.
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Aromatization method implemented methods.
 */


public class AromatizeMethodActions extends ToggleButtonActionGroup implements ActionListener {
	
	/**
	 * METHOD holds the codes 1 to 3, and OPTS holds the same codes boxed as the group's option
	 * values; labels from aromatizeMethodLabels pair with them by position.
	 */
	private static final int[] METHOD;
	private static final Integer[] OPTS;
	
	static {
		METHOD = new int[3];
		METHOD[0] = 1;
		METHOD[1] = 2;
		METHOD[2] = 3;
		
		OPTS = new Integer[METHOD.length];
		OPTS[0] = METHOD[0];
		OPTS[1] = METHOD[1];
		OPTS[2] = METHOD[2];
	}
	
	
	private MolPanel molPanel;
	
	
	public AromatizeMethodActions(ResourceBundle rc, MolPanel p) {
		super("aromatize", OPTS,  MStringTokenizer.getStringArrayRC("aromatizeMethodLabels", rc));
		molPanel = p;
		// Registering itself as a listener makes selection changes reach actionPerformed.
		addActionListener(this);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		// The selected index maps to a code by position; index 0 sends 1, and index 2 sends 3.
		molPanel.doAromatizeMethod(METHOD[getSelectedIndex()]);
	}
	
}
