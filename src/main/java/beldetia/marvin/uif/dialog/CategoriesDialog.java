/*
 * A modal "Add Command" dialog with two lists side by side, categories and commands, plus Add and
 * Close buttons. All data and behavior come from a CategoriesModel: the dialog only wires the
 * model's list models, selection models, double-click handler and add action to the components.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Picks commands by category and adds them to the menu being customized.
 */
class CategoriesDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private final CategoriesModel model;

    private CategoriesDialog(Frame owner, CategoriesModel model) {
        super(owner, "Add Command", true);
        this.model = model;
    }

    private CategoriesDialog(Dialog owner, CategoriesModel model) {
        super(owner, "Add Command", true);
        this.model = model;
    }

    /**
     * A Dialog owner uses the Dialog constructor. Any other window that is not a Frame, or a null
     * owner, gives a dialog with a null owner frame.
     */
    static CategoriesDialog create(Window owner, CategoriesModel model) {
        if (owner instanceof Dialog) {
            return new CategoriesDialog((Dialog) owner, model);
        }
        return new CategoriesDialog((Frame) (owner instanceof Frame ? owner : null), model);
    }

    protected JComponent buildContentPanel() {
        JPanel p = new JPanel(new GridLayout(1, 2, 4, 4));
        JList categories = new JList(model.getCategoriesList());
        // The lists use the model's selection models, so the model reads and drives the selections
        // without listeners on the JLists.
        categories.setSelectionModel(model.getCategorySelection());
        JList commands = new JList(model.getCommandsList());
        commands.setSelectionModel(model.getCommandSelection());
        // A double click on a command is handled by the model and works alongside the Add button.
        commands.addMouseListener(model.getDoubleClickHandler());
        p.add(new JScrollPane(categories));
        p.add(new JScrollPane(commands));
        return p;
    }

    protected JComponent buildButtonBar() {
        JPanel p = new JPanel();
        p.add(new JButton(model.getAddAction()));
        p.add(new JButton(getCloseAction()));
        return p;
    }
}
