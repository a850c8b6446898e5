/*
 * Offers the sketcher's zoom-to-fit choices in a dialog and applies the chosen one to the sketch
 * panel set beforehand. "setSketchPanel" must come before "show", because show reads the panel's
 * editor and window. The page options are enabled only when the editor has multipage enabled. On
 * apply, the selected radio button picks one of the panel's fit methods and the canvas is
 * repainted.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * "Fit" dialog of the sketcher (loaded as "common.swing.Fit"): zooms so that the structure, or
 * on a multipage document the page, its width or its height, fills the window.
 * Commands: setSketchPanel, show.
 */
public class Fit implements CallbackIface {
    /**
     * Set by "setSketchPanel". show dereferences it without a null check.
     */
    private SketchPanel panel;

    public Object callback(String method, Object arg) {
        if (method.equals("setSketchPanel")) {
            panel = (SketchPanel) arg;
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    private void show() {
        // The multipage state is read once, when the dialog is built, and is captured by the
        // anonymous dialog class.
        final boolean pages = panel.getEditor().isMultipageEnabled();
        AbstractDialog dialog = new AbstractDialog(SwingUtilities.getWindowAncestor(panel), "Fit", true) {
            private static final long serialVersionUID = 1L;
            private final JRadioButton structure = new JRadioButton("Structure", true);
            private final JRadioButton page = new JRadioButton("Page");
            private final JRadioButton width = new JRadioButton("Page width");
            private final JRadioButton height = new JRadioButton("Page height");

            protected JComponent buildContentPanel() {
                JPanel p = new JPanel(new GridLayout(0, 1, 0, 4));
                ButtonGroup g = new ButtonGroup();
                for (JRadioButton b : new JRadioButton[] {structure, page, width, height}) {
                    g.add(b);
                    p.add(b);
                    // "Structure" is always enabled and starts selected. The three page choices
                    // are enabled only when multipage is on, so on a single-page document only the
                    // structure fit can be chosen.
                    b.setEnabled(b == structure || pages);
                }
                return p;
            }

            protected JComponent buildButtonBar() {
                return buildOKCancelButtonBar();
            }

            // The radio buttons share one ButtonGroup, so at most one is selected. Any case other
            // than page, width or height, including "Structure", falls through to autoScale.
            public void apply() {
                if (page.isSelected()) {
                    panel.doFitPage();
                } else if (width.isSelected()) {
                    panel.doFitPageWidth();
                } else if (height.isSelected()) {
                    panel.doFitPageHeight();
                } else {
                    panel.autoScale();
                }
                // Repainting the canvas makes the new scale visible.
                panel.getCanvas().repaint();
            }
        };
        // A new dialog is built on each "show", and it is disposed after open returns.
        dialog.open();
        dialog.dispose();
    }
}
