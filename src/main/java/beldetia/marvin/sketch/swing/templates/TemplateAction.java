/*
 * Wraps one template as a Swing action whose name and tooltip come from the template. Performing
 * it makes a sketch mode from the template's molecule and installs it in a panel, so the next
 * placement uses that template. Both actionPerformed methods end in the one that takes a panel.
 */
package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Takes a template into the hand: the next click puts it on the canvas.
 */
public class TemplateAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final Template template;

    public TemplateAction(SketchPanel panel, Template template) {
        this.panel = panel;
        this.template = template;
        // The label falls back in order: long name, then left abbreviation, then molecule name. A
        // template with only an abbreviation is labelled by that abbreviation.
        String name = template.getLongName();
        if (name == null) {
            name = template.getLeftAbbreviation();
        }
        if (name == null) {
            name = template.getMolecule().getName();
        }
        putValue(Action.NAME, name);
        putValue(Action.SHORT_DESCRIPTION, name);
    }

    public Template getTemplate() {
        return template;
    }

    /** The template's name, shown on the action. */
    public void setName(String name) {
        // The name is written into the template as well, so actions built later from the same
        // template get the same label.
        template.setLongName(name);
        putValue(Action.NAME, name);
        putValue(Action.SHORT_DESCRIPTION, name);
    }

    /**
     * A button click uses the panel given at construction; the overload below lets a caller name
     * another panel.
     */
    public void actionPerformed(ActionEvent e) {
        actionPerformed(panel);
    }

    /**
     * Takes the template into the hand of the given panel.
     */
    public void actionPerformed(SketchPanel panel) {
        MolEditor editor = panel.getEditor();
        // The sketch mode is built from the result of cloneMolecule, not from the template's own
        // molecule object.
        Molecule m = template.getMolecule().cloneMolecule();
        SketchMode sm = editor.createSM(m);
        panel.setSketchMode(sm, true, true, false, true);
    }
}
