package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.internal.MolPainter;

/**
 * PropertyEditor for the colorScheme property. 
 * The visible name list contains the following names:
 * Monochrome,CPK,Shapely,Group,Atom set .
 *@see beldetia.beans.editors.ListEditor
 */ 

public class ColorSchemeEditor extends ListEditor {
    /**
     * Names pair by index with MolPainter.COLOR_SCHEMES, so both must keep the same order and
     * length.
     */
    private static String[] NAMES = {"Monochrome","CPK","Shapely","Group","Atom set"};

    public ColorSchemeEditor() {
	super("colorScheme", MolPainter.COLOR_SCHEMES, NAMES);
    }
    
}
