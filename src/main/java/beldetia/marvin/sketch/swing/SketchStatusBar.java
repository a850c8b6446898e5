/*
 * Status row for a sketch panel. It holds a button showing the panel's clean dim value, a " * "
 * marker while the editor's document has unsaved edits, an optional pages panel from the base
 * class, and a checker component. The owner calls update() after edits to refresh these from the
 * panel's editor. It calls relayout(boolean) when the pages panel must be added or dropped.
 * Releasing the mouse on the dim button asks the panel to change the value, and clicking it sends
 * focus back to the canvas.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class SketchStatusBar extends CommonStatusBar implements MouseListener {

    private static final long serialVersionUID = -1446485354473544523L;
    private SketchPanel sketchPanel;
    private JLabel modifiedLabel;
    public DimButton dimButton;
    private JComponent checkerControl = null;


    public SketchStatusBar(SketchPanel skpan, CommonStatusBar.PageActionProvider pagesActions) {
        super(pagesActions);
        Font f;

        sketchPanel = skpan;

        // Leading alignment with no vertical gap keeps the items packed to the left in a thin row.
        FlowLayout fl = new FlowLayout(FlowLayout.LEADING);
        fl.setVgap(0);
        this.setLayout(fl);

        dimButton = new DimButton(skpan.getCleanDim());
        add(dimButton);
        // The bar listens only on this button, so every mouse event handled below comes from it.
        dimButton.addMouseListener(this);

        modifiedLabel = new JLabel("");
        f = dimButton.getFont();
        // The marker takes the button's font face and size but always uses plain style.
        Font font = new Font(f.getName(), Font.PLAIN, f.getSize());
        modifiedLabel.setFont(font);
        add(modifiedLabel);

        add(getCheckerControl());
    }


    void update() {
        MolEditor med = sketchPanel.getEditor();
        boolean modified = med.isDocumentEdited();
        modifiedLabel.setText(modified ? " * " : "");
        dimButton.setDim(sketchPanel.getCleanDim());
        // Passes the document to the inherited update so the pages items follow it too; validate
        // then re-lays out the bar, since the marker text changes width.
        update(med.getDocument());
        validate();
    }

    public void relayout(boolean addPagesItems) {
        // Rebuilds the row in a fixed order; when requested, the pages panel sits between the
        // marker and the checker control.
        removeAll();
        add(dimButton);
        add(modifiedLabel);
        if (addPagesItems) {
            add(getPagesPanel());
        }
        add(getCheckerControl());
    }

    void setDim(int newDim) {
        dimButton.setDim(newDim);
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
    }

    @Override
    public void mouseExited(MouseEvent ev) {
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
        sketchPanel.changeFocus2Canvas();
    }

    @Override
    public void mousePressed(MouseEvent ev) {
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
        if (!this.isEnabled())
            return;

        Object target = ev.getSource();

        if (target == dimButton) {
            // History recording is switched off while the panel changes the value, and the
            // returned setting is put back afterwards; historize() is then called once for the
            // whole change.
            boolean histEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
            sketchPanel.changeDim();
            sketchPanel.getEditor().setHistorizeEnabled(histEnabled);
            sketchPanel.getEditor().historize();
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Component[] comps;
        //sets itself
        comps = this.getComponents();
        for (int i = 0; i < comps.length; i++)
            comps[i].setEnabled(enabled);
        // The page controls are children of the pages panel rather than of this bar, so they must
        // be switched separately.
        if (hasPagesPanel()) {
            comps = getPagesPanel().getComponents();
            for (int i = 0; i < comps.length; i++)
                comps[i].setEnabled(enabled);
        }

    }

    /**
     * Created on first call and then reused, so relayout adds back the same instance the
     * constructor added.
     */
    private JComponent getCheckerControl() {
        if (checkerControl == null) {
            checkerControl = CheckerStatusbarComponent.getInstance(sketchPanel);
        }
        return checkerControl;
    }
}
