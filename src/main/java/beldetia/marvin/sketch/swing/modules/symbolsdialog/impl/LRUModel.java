/*
 * Builds Swing actions for a compact symbol menu over a shared CharacterModel. It makes one action
 * for each of the first maxActionCount symbols, plus a "More Symbols..." action that opens the
 * full modal symbols dialog. The action list is built once, in the constructor, so later changes
 * to the model's symbols do not show up in it.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public final class LRUModel {
    private final CharacterModel model;
    private final Component component;
    private final int maxActionCount;
    private Collection<Action> actions;
    private Action moreSymbolsAction;

    
    public LRUModel(CharacterModel model, Component owner, int maxActionCount) {
        this.model = model;
        this.component = owner;
        this.maxActionCount = maxActionCount;
        initSwingModels();
    }

    private void initSwingModels() {
        moreSymbolsAction = new MoreSymbolsAction();
        actions = new ArrayList<Action>();
        // The symbol list is cut to maxActionCount; for example, 12 symbols with a limit of 8 give
        // actions for the first 8 in iteration order.
        for (Symbol symbol : head(model.getSymbols(), maxActionCount)) {
            actions.add(new SymbolAction(symbol));
        }
    }

    /**
     * Returns c itself when it already fits, otherwise a subList view of a copy; a negative size
     * makes subList throw.
     */
    private static <E> Collection<E> head(Collection<E> c, int size) {
        if (c.size() <= size) {
            return c;
        }
        ArrayList<E> l = new ArrayList<E>(c);
        return l.subList(0, size);
    }

    /**
     * The parent window is looked up from the owner component on each call, and every call opens a
     * new dialog with a new SymbolsPM over the same model.
     */
    protected void openSymbolsDialog() {
        new SymbolsDialog(SwingUtilities.getWindowAncestor(component), new SymbolsPM(model)).open();
    }
    
    /**
     * insert() takes no symbol, so the symbol is set on the model first.
     */
    protected void insert(Symbol symbol) {
        model.setSymbol(symbol);
        model.insert();
    }
    
    /**
     * Each call returns a new array.
     */
    public Action[] getSymbolActions() {
        return actions.toArray(new Action[actions.size()]);
    }

    public Action getMoreSymbolsAction() {
        return moreSymbolsAction;
    }
    
    private class SymbolAction extends AbstractAction {

        private final Symbol symbol;

        public SymbolAction(Symbol symbol) {
            this.symbol = symbol;
            // The HTML name makes the button draw the glyph in the symbol's own font at 12px.
            putValue(NAME, new StringBuilder().append("<html><font face=\"")
                    .append(symbol.getFontFamily())
                    .append("\" style=\"font-size:12px\">")
                    .append(Symbol.newString(symbol.getCharacter()))
                    .append("</font>")
                    .append("</html>")
                    .toString());
            putValue(SHORT_DESCRIPTION, symbol.toString());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            insert(symbol);
        }
    }
    
    private class MoreSymbolsAction extends AbstractAction {

        public MoreSymbolsAction() {
            super("More Symbols...");
            putValue(SMALL_ICON, new ImageIcon(LRUModel.class.getResource("/beldetia/icons/marvin/font/symbol16.png")));
            putValue(MNEMONIC_KEY, KeyEvent.VK_M);
            putValue(SHORT_DESCRIPTION, "Insert Symbol");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            openSymbolsDialog();
        }
    }


}
