/*
 * Offers a color button for a molecule's atoms. When applied, it moves every atom into atom set 1
 * and gives that set of the document the chosen color. The button starts with the set's current
 * color, and a new pick only changes the panel's field until applyChanges writes it to the
 * document.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Formats the atoms of a molecule (or selection): they get a color of their own, through an atom
 * set of the document colored with it.
 */
public class FormatMoleculePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** The atom set the formatted atoms are put into. */
    private static final int FORMAT_SET = 1;

    private final SketchPanel sketchPanel;
    /**
     * Held as Object; only a MoleculeGraph is formatted, and any other value makes applyChanges do
     * nothing.
     */
    private final Object molecule;
    private Color color;
    private final JButton colorButton = new JButton("   ");

    public FormatMoleculePanel(SketchPanel sketchPanel, Object molecule, final JDialog dialog) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.sketchPanel = sketchPanel;
        this.molecule = molecule;
        add(new JLabel("Color:"));
        MDocument doc = sketchPanel.getEditor().getDocument();
        color = doc.getAtomSetColor(FORMAT_SET);
        colorButton.setBackground(color);
        colorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A cancelled chooser returns null, which keeps the previous color.
                Color c = JColorChooser.showDialog(dialog, "Color", color);
                if (c != null) {
                    color = c;
                    colorButton.setBackground(c);
                }
            }
        });
        add(colorButton);
    }

    /**
     * Puts the atoms into the colored set.
     */
    public void applyChanges() {
        // Also runs when the user never changed the color, so the atoms are still moved into the
        // set with its current color.
        if (color == null || !(molecule instanceof MoleculeGraph)) {
            return;
        }
        MoleculeGraph m = (MoleculeGraph) molecule;
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Overwrites whatever set each atom was in before.
            m.getAtom(i).setSetSeq(FORMAT_SET);
        }
        MDocument doc = sketchPanel.getEditor().getDocument();
        doc.setAtomSetRGB(FORMAT_SET, color.getRGB());
        doc.setAtomSetColorMode(FORMAT_SET, 1);
    }
}
