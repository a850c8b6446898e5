/*
 * Property editor offering two down-wedge conventions, names paired by position with
 * MolPainter.DOWNWEDGE_MODES.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.internal.MolPainter;

public class DownWedgeEditor extends ListEditor {
    private static String[] NAMES = {"MDL","Daylight"};
    
    public DownWedgeEditor() {
	super("downWedge",MolPainter.DOWNWEDGE_MODES,NAMES);
	
    }
}
