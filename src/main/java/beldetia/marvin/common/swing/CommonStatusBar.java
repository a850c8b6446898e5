package beldetia.marvin.common.swing;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Status bar of the panels, with a pages panel (page navigation buttons, the selected page,
 * the page count) for multi-page documents.
 */
public class CommonStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    /** Ids of the page actions looked up in the provider, in button order. */
    private static final String[] PAGE_ACTIONS = {"firstPage", "previousPage", "nextPage", "lastPage"};

    /** Gives the actions (page navigation among them) of the panel. */
    public interface PageActionProvider {
        ActionRegistry getActions();
    }

    /** Button showing the clean dimension (2D or 3D) of the panel. */
    public static class DimButton extends JButton {
        private static final long serialVersionUID = 1L;

        public DimButton(int dim) {
            setMargin(new Insets(0, 2, 0, 2));
            setFocusable(false);
            setDim(dim);
        }

        public void setDim(int dim) {
            setText(dim + "D");
        }
    }

    private final PageActionProvider pageActionProvider;
    private JPanel pagesPanel;
    private final JTextField selectedPageField = new JTextField(3);
    private final JLabel pageCountLabel = new JLabel();

    public CommonStatusBar(PageActionProvider p) {
        super(new FlowLayout(FlowLayout.LEADING));
        pageActionProvider = p;
    }

    /**
     * Lets callers test for the pages panel without making it.
     */
    public boolean hasPagesPanel() {
        return pagesPanel != null;
    }

    /** The pages panel, made on first use. */
    public JPanel getPagesPanel() {
        // Built once: the actions are looked up on the first call only, so actions registered
        // later get no button.
        if (pagesPanel == null) {
            pagesPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
            ActionRegistry reg = pageActionProvider != null ? pageActionProvider.getActions() : null;
            for (int i = 0; i < PAGE_ACTIONS.length; i++) {
                // With no provider, no registry or no action under an id, that button is left out
                // and the rest keep their order.
                Action a = reg != null ? reg.getAction(PAGE_ACTIONS[i]) : null;
                if (a != null) {
                    JButton b = new JButton(a);
                    b.setFocusable(false);
                    pagesPanel.add(b);
                }
                // Placed after the second id whether or not its button exists, so the layout is
                // first, previous, page field, page count, next, last.
                if (i == 1) {
                    pagesPanel.add(selectedPageField);
                    pagesPanel.add(pageCountLabel);
                }
            }
        }
        return pagesPanel;
    }

    public JTextField getSelectedPageField() {
        return selectedPageField;
    }

    /** Shows the selected page and the page count of the document. */
    public void update(MDocument doc) {
        PageSettings ps = doc != null ? doc.getPageSettings() : null;
        if (ps != null && ps.isMultiPageEnabled()) {
            // The selected page is zero-based and shown from 1. The count is columns times rows,
            // e.g. 2 columns and 3 rows show "/ 6".
            selectedPageField.setText(String.valueOf(ps.getSelectedPage() + 1));
            pageCountLabel.setText("/ " + (ps.getColumnCount() * ps.getRowCount()));
        } else {
            selectedPageField.setText("");
            pageCountLabel.setText("");
        }
    }
}
