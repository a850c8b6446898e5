/*
 * Supplies a service call with the document of the given sketch panel's editor as an MDocument.
 * The document is read at each evaluation, the argument always reports itself valid, and it
 * appears as "<Document>".
 */
package beldetia.marvin.sketch.swing.modules.services;

import beldetia.marvin.services.DynamicArgument;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;

public class SketchBasedDocumentArgument extends DynamicArgument<SketchPanel, MDocument> {

    public SketchBasedDocumentArgument() {
        setType(MDocument.class);
    }

    @Override
    public MDocument evaluate(SketchPanel context) {
        // The value is taken from the panel's editor when evaluate runs, not when the argument is
        // created.
        return context.getEditor().getDocument();
    }

    @Override
    public String toString() {
        return "SketchBasedDocument as " + MDocument.class.getName();
    }

    @Override
    public String getPlaceholderText() {
        return "<Document>";
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
