/*
 * Keeps the font family shown in the symbols table, turns a clicked character into a USER symbol
 * of that font on the CharacterModel, and runs the model's insert from the Insert action.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The model of the symbols dialog: the font shown, the character chosen and the insert action.
 */
final class SymbolsPM {

    private final CharacterModel model;
    private String fontFamily;
    private final Action insertAction = new AbstractAction("Insert") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            model.insert();
        }
    };

    SymbolsPM(CharacterModel model) {
        this.model = model;
        this.fontFamily = model.getDefaultFontFamily();
        // Disabled until setCharacter is first called, since no symbol is chosen yet.
        insertAction.setEnabled(false);
    }

    String getFontFamily() {
        return fontFamily;
    }

    void setFontFamily(String family) {
        fontFamily = family;
    }

    void setCharacter(int c) {
        // The font is taken at click time; changing the family later does not change a symbol that
        // is already chosen.
        model.setSymbol(new Symbol(fontFamily, c, Symbol.Source.USER));
        insertAction.setEnabled(true);
    }

    Action getInsertAction() {
        return insertAction;
    }
}
