/*
 * Property editor for implicit hydrogen labels, pairing four names by position with
 * MolPainter.IMPLICITH_LEVELS, from off up to all atoms.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.internal.MolPainter;

public class ImplicitHEditor extends ListEditor {
    private static String[] NAMES = { "Off" , "On heteroatoms" , "On hetero and terminal atoms" , "On all atoms" };
    
    public ImplicitHEditor() {
	super("implicitH",MolPainter.IMPLICITH_LEVELS,NAMES);
	
    }
}
