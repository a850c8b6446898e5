/*
 * Property editor for the editable property offering three choices, view only, editable, or
 * opening a sketcher on double click, coded 0 to 2.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;

public class EditabilityEditor extends ListEditor {

    private static Integer vals[] = {new Integer( 0 ),
				     new Integer( 1 ),
				     new Integer( 2 )};
    private static String names[] = {"View only", 
				     "Editable",
				     "MarvinSketch at double click"};
				     
    public EditabilityEditor() {
	super ("editable",vals,names);
    }
}
