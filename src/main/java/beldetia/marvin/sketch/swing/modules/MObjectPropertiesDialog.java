/*
 * Shows the color panel for selected graphics objects in a modal dialog and applies it on OK. The
 * callback stores the sketch panel and a copy of the objects. "show" first replaces each object by
 * the document object it belongs to, then builds an MObjectPropertiesPanel over them. On OK it
 * performs the panel's changes, calls historize on the editor and repaints.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MObject;

import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Properties dialog of graphics objects (loaded as "sketch.swing.MObjectPropertiesDialog"):
 * the object panel of the format dialog, alone; OK gives the objects the chosen properties.
 * Commands: setSketchPanel, setMObjects, show.
 */
public class MObjectPropertiesDialog implements CallbackIface {
    private SketchPanel sketchPanel;
    private MObject[] objects = new MObject[0];

    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (method.equals("setMObjects")) {
            // The array is cloned, so later changes to the caller's array don't alter the
            // selection; null gives an empty array.
            objects = arg != null ? ((MObject[]) arg).clone() : new MObject[0];
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    /**
     * A point of a graphics object (what a click on its corner selects) stands for the object.
     */
    private MObject[] topObjects() {
        // Insertion order is kept and duplicates drop out: two points of the same box both map to
        // that box and appear once.
        Set<MObject> r = new LinkedHashSet<MObject>();
        for (MObject o : objects) {
            MObject top = o;
            for (MObject d : sketchPanel.getEditor().getDocument().getAllObjects()) {
                // The first document object the point is a child of is taken; an object that is no
                // child of any stays as it is.
                if (o.isChildOf(d)) {
                    top = d;
                    break;
                }
            }
            r.add(top);
        }
        return r.toArray(new MObject[r.size()]);
    }

    private void show() {
        // The stored objects are replaced, so a later show starts from the already mapped objects.
        objects = topObjects();
        Window owner = SwingUtilities.getWindowAncestor(sketchPanel);
        AbstractDialog dialog = new AbstractDialog(owner, "Object Properties", true) {
            private static final long serialVersionUID = 1L;
            private MObjectPropertiesPanel props;

            protected JComponent buildContentPanel() {
                props = new MObjectPropertiesPanel(sketchPanel, objects, this);
                return props;
            }

            protected JComponent buildButtonBar() {
                return buildOKCancelButtonBar();
            }

            public void apply() {
                props.performChanges();
                sketchPanel.getEditor().historize();
                sketchPanel.repaint();
            }
        };
        dialog.open();
        dialog.dispose();
    }
}
