/*
 * Shows the recent symbols as a popup menu of actions built by an LRUModel, followed by a
 * separator and the action that opens the full symbol table.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.SymbolsDialogProvider;

import java.awt.Component;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * The recently used symbols as a popup next to the symbol button, with "More Symbols..." for the
 * whole table.
 */
public class LRUDialog implements SymbolsDialogProvider {

    private static final int MAX_ACTIONS = 24;

    public void open(Component source, int location, Collection<Symbol> recent, Editable target) {
        LRUModel model = new LRUModel(new CharacterModel(recent, target), source, MAX_ACTIONS);
        JPopupMenu popup = new JPopupMenu();
        for (Action a : model.getSymbolActions()) {
            popup.add(a);
        }
        popup.addSeparator();
        popup.add(model.getMoreSymbolsAction());
        // Location 3 shifts the popup left by its own preferred width, so it ends at the source's
        // left edge; 7 starts it at the source's right edge; any other value keeps x at 0.
        int x = location == 3 ? -popup.getPreferredSize().width : location == 7 ? source.getWidth() : 0;
        // Only location 5 puts the popup below the source; every other value aligns its top with
        // the source's top.
        int y = location == 5 ? source.getHeight() : 0;
        popup.show(source, x, y);
    }
}
