/*
 * Property editor for the navigation mode, pairing four names by position with MolPanel.MM_MODES,
 * from translate to 3D rotation.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.common.swing.MolPanel;

public class NavmodeEditor extends ListEditor {
    private static String[] NAMES = { "Translate" , "Zoom/Rotate" , "Rotate about Z" , "Rotate in 3D" }; 
    
    public NavmodeEditor() {
	super("navmode",MolPanel.MM_MODES,NAMES);
	
    }
}
