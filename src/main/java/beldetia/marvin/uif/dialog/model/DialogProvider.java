package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;

/**
 * Makes the dialog that picks commands by category for a menu being customized.
 */
public interface DialogProvider {

    /**
     * The dialog belongs to the owner window and offers the categories of the model.
     */
    AbstractDialog create(Window owner, CategoriesModel model);
}
