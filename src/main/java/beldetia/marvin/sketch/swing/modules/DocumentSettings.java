/*
 * Edits the document's page settings in a modal dialog. The callback stores the document, the
 * sketch panel and the canvas, and all three must be set before "show". Show reads the document's
 * PageSettings into spinners. On OK it writes every field back, recomputes the multipage layout
 * for the canvas size, rescales the view and repaints.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Document settings of the sketcher (loaded as "sketch.swing.DocumentSettings"): the page
 * layout of the document, whether it is drawn on pages, how many rows and columns of pages, the
 * page size and margins in cm. Commands: setDocument, setSketchPanel, setSketchCanvas, show.
 */
public class DocumentSettings implements CallbackIface {
    private MDocument document;
    private SketchPanel panel;
    private Component canvas;

    /**
     * Dispatches on the command name; unknown commands are ignored and every command returns null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setDocument")) {
            document = (MDocument) arg;
        } else if (method.equals("setSketchPanel")) {
            panel = (SketchPanel) arg;
        } else if (method.equals("setSketchCanvas")) {
            canvas = (Component) arg;
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    private void show() {
        // ps is final so the anonymous dialog can fill its controls from it and later write them
        // back into the same object in apply.
        final PageSettings ps = document.getPageSettings();
        AbstractDialog dialog = new AbstractDialog(SwingUtilities.getWindowAncestor(panel), "Document Settings", true) {
            private static final long serialVersionUID = 1L;
            private JCheckBox enabled;
            private JSpinner rows, cols, width, height, left, right, top, bottom;

            protected JComponent buildContentPanel() {
                // Two columns, so each label sits left of its spinner; the blank label after the
                // check box fills the second cell of that row and keeps the later pairs aligned.
                JPanel p = new JPanel(new GridLayout(0, 2, 8, 4));
                enabled = new JCheckBox("Multipage document", ps.isMultiPageEnabled());
                p.add(enabled);
                p.add(new JLabel());
                // Rows and columns are limited to 1 through 100 in steps of 1.
                rows = add(p, "Rows:", new SpinnerNumberModel(ps.getRowCount(), 1, 100, 1));
                cols = add(p, "Columns:", new SpinnerNumberModel(ps.getColumnCount(), 1, 100, 1));
                width = add(p, "Page width (cm):", cm(ps.getWidth()));
                height = add(p, "Page height (cm):", cm(ps.getHeight()));
                left = add(p, "Left margin (cm):", cm(ps.getLeftMargin()));
                right = add(p, "Right margin (cm):", cm(ps.getRightMargin()));
                top = add(p, "Top margin (cm):", cm(ps.getTopMargin()));
                bottom = add(p, "Bottom margin (cm):", cm(ps.getBottomMargin()));
                return p;
            }

            // Spinner for a length in cm, from 0 to 1000 in steps of 0.5; as SpinnerNumberModel
            // requires, a stored value outside that range makes the constructor throw.
            private SpinnerNumberModel cm(double v) {
                return new SpinnerNumberModel(v, 0.0, 1000.0, 0.5);
            }

            private JSpinner add(JPanel p, String label, SpinnerNumberModel model) {
                JSpinner s = new JSpinner(model);
                p.add(new JLabel(label));
                p.add(s);
                return s;
            }

            protected JComponent buildButtonBar() {
                return buildOKCancelButtonBar();
            }

            public void apply() {
                ps.setEnabled(enabled.isSelected());
                // Spinner values come back as Number objects (Integer for the counts, Double for
                // the cm fields), so each is converted through Number.
                ps.setRowCount(((Number) rows.getValue()).intValue());
                ps.setColumnCount(((Number) cols.getValue()).intValue());
                ps.setWidth(((Number) width.getValue()).doubleValue());
                ps.setHeight(((Number) height.getValue()).doubleValue());
                ps.setLeftMargin(((Number) left.getValue()).doubleValue());
                ps.setRightMargin(((Number) right.getValue()).doubleValue());
                ps.setTopMargin(((Number) top.getValue()).doubleValue());
                ps.setBottomMargin(((Number) bottom.getValue()).doubleValue());
                // Runs after all the setters, so the layout is computed from the new values; the
                // page is fitted when multipage is on, otherwise the view is autoscaled, and the
                // repaint shows the result.
                panel.getEditor().updateMultipage(canvas.getSize());
                if (ps.isMultiPageEnabled()) {
                    panel.doFitPage();
                } else {
                    panel.autoScale();
                }
                canvas.repaint();
            }
        };
        // Dispose releases the dialog's window once open returns.
        dialog.open();
        dialog.dispose();
    }
}
