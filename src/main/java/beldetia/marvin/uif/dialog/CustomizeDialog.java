/*
 * A modal dialog with two tabs that edit the module's GUI registry. In Menus, a combo box picks a
 * top-level menu of the menu bar; in Popups, the PopupManagerModel's selector picks a popup. Both
 * tabs share one editor layout: a list of the chosen group's items and a column of buttons whose
 * actions come from an ItemGroupModel. Adding commands opens a CategoriesDialog through a
 * DialogProvider. Closing the dialog fires a change on the registry, which is when its listeners
 * hear of the edits.
 */
package beldetia.marvin.uif.dialog;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.PopupManagerModel;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Customization of the menus and popups of a GUI module: a menu is chosen, its items can be
 * added, removed, renamed and moved. The changes take effect when the dialog is closed.
 */
public class CustomizeDialog extends AbstractDialog {

    private static final long serialVersionUID = 1L;

    private final GUIModule module;
    private ItemGroupModel menuModel;
    private PopupManagerModel popupModel;

    private CustomizeDialog(Frame owner, GUIModule module) {
        super(owner, "Customize", true);
        this.module = module;
    }

    private CustomizeDialog(Dialog owner, GUIModule module) {
        super(owner, "Customize", true);
        this.module = module;
    }

    /**
     * A Dialog owner uses the Dialog constructor. Any other non-Frame window, or null, gives a
     * dialog with a null owner frame.
     */
    public static CustomizeDialog create(Window owner, GUIModule module) {
        if (owner instanceof Dialog) {
            return new CustomizeDialog((Dialog) owner, module);
        }
        return new CustomizeDialog((Frame) (owner instanceof Frame ? owner : null), module);
    }

    /**
     * Each call returns a new provider, so the menu model and the popup model each get their own.
     */
    private DialogProvider categories() {
        return new DialogProvider() {
            public AbstractDialog create(Window owner, CategoriesModel model) {
                return CategoriesDialog.create(owner, model);
            }
        };
    }

    protected JComponent buildContentPanel() {
        JTabbedPane tabs = new JTabbedPane();
        final ItemGroup bar = module.getGUIRegistry().getMenuBar();
        final JComboBox menus = new JComboBox();
        for (int i = 0; i < bar.getItemCount(); i++) {
            menus.addItem(bar.getItem(i));
        }
        // The editor starts on the first menu when that item is a group, and on no group
        // otherwise; an empty menu bar gives null.
        menuModel = new ItemGroupModel(module.getActions(),
                bar.getItemCount() > 0 && bar.getItem(0) instanceof ItemGroup ? (ItemGroup) bar.getItem(0) : null,
                categories());
        menus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Item it = (Item) menus.getSelectedItem();
                // Choosing an item that is not a group is ignored, and the editor keeps showing
                // the previous menu.
                if (it instanceof ItemGroup) {
                    menuModel.setGroup((ItemGroup) it);
                }
            }
        });
        tabs.addTab("Menus", editor(menus, menuModel));
        popupModel = new PopupManagerModel(module.getGUIRegistry(), module.getActions(), categories());
        // The popup combo box uses the popup model's selector as its model, so choosing a popup is
        // handled inside PopupManagerModel, which keeps the inner editor model it returns.
        tabs.addTab("Popups", editor(new JComboBox(popupModel.getPopupSelector()), popupModel.getMenuModel()));
        return tabs;
    }

    private JComponent editor(JComboBox selector, ItemGroupModel model) {
        JPanel p = new JPanel(new BorderLayout(4, 4));
        // The model receives the editor panel before the selector, list and buttons are added to
        // it.
        model.setComponent(p);
        p.add(selector, BorderLayout.NORTH);
        JList list = new JList(model.getListModel());
        // The list shares the model's selection model, so the Rename, Delete and Move actions see
        // the selected item without extra listeners.
        list.setSelectionModel(model.getSelectionModel());
        p.add(new JScrollPane(list), BorderLayout.CENTER);
        // Zero rows with one column stacks the seven buttons vertically, one per row.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
        buttons.add(new JButton(model.getAddAction()));
        buttons.add(new JButton(model.getAddSeparatorAction()));
        buttons.add(new JButton(model.getAddSubMenuAction()));
        buttons.add(new JButton(model.getRenameAction()));
        buttons.add(new JButton(model.getDeleteAction()));
        buttons.add(new JButton(model.getMoveUpAction()));
        buttons.add(new JButton(model.getMoveDownAction()));
        JPanel east = new JPanel(new BorderLayout());
        // Placing the buttons at NORTH of a BorderLayout panel keeps them at their preferred
        // height instead of stretching them along the list.
        east.add(buttons, BorderLayout.NORTH);
        p.add(east, BorderLayout.EAST);
        return p;
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    public void close() {
        super.close();
        // The registry change fires once, after the window has closed, rather than after each
        // edit, so listeners rebuild menus only from the finished edits.
        module.getGUIRegistry().fireChanged();
    }
}
