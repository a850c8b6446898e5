/*
 * Property editor for the chirality support setting that maps the codes 0, 1 and 2 to readable
 * choices, each name at its value's index.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.struc.StereoConstants;

public class ChiralitySupportEditor extends ListEditor implements StereoConstants {
    private static String[] NAMES = { "Never" , "If absolute stereoconfig is selected" , 
				      "Always" };
    private static int[] VALUES = { 0 , 1 , 
				      2 };
    
    public ChiralitySupportEditor() {
	super("implicitH",VALUES , NAMES );
	
    }
}
