/*
 * Property editor for the rendering style, pairing five names by position with
 * MolPainter.RENDERING_STYLES, from wireframe to spacefill.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.internal.MolPainter;

public class RenderingEditor extends ListEditor {
    private static String[] NAMES = { "Wireframe" , "Wireframe with Knobs" , "Sticks" , 
				      "Balls & Sticks" , "Spacefill" };
    public RenderingEditor() {
	super ("rendering",MolPainter.RENDERING_STYLES,NAMES);
    }
}
