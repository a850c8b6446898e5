/*
 * Holds one color button for a set of graphics objects, and performChanges gives all of them the
 * picked color. The button starts with the first object's color and is disabled when there are no
 * objects. The color is written only if the user actually picked one.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MObject;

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
 * Formats graphics objects (arrows, lines, boxes ...): their color.
 */
public class MObjectPropertiesPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final MObject[] objects;
    private Color color;
    private boolean colorChanged;

    public MObjectPropertiesPanel(SketchPanel sketchPanel, MObject[] objects, final JDialog dialog) {
        super(new FlowLayout(FlowLayout.LEFT));
        // A null array is treated as empty.
        this.objects = objects != null ? objects : new MObject[0];
        // With mixed colors, only the first object's color is shown.
        color = this.objects.length > 0 ? this.objects[0].getColor() : null;
        final JButton colorButton = new JButton("   ");
        colorButton.setBackground(color);
        colorButton.setEnabled(this.objects.length > 0);
        colorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = JColorChooser.showDialog(dialog, "Color", color);
                if (c != null) {
                    color = c;
                    colorChanged = true;
                    colorButton.setBackground(c);
                }
            }
        });
        add(new JLabel("Color:"));
        add(colorButton);
    }

    /** Gives the objects the chosen color. */
    public void performChanges() {
        // Without a pick, the objects keep their own colors, even when they differ from the one
        // shown.
        if (color == null || !colorChanged) {
            return;
        }
        for (MObject o : objects) {
            o.setColor(color);
        }
    }
}
