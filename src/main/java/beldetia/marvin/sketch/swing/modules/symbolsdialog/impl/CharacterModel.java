/*
 * Holds the symbols offered to the user, the one chosen, and the Editable that the chosen symbol
 * goes into; the default font family is read from that Editable.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.util.Collection;

/**
 * The symbols offered, the one chosen, and the text it goes into.
 */
public class CharacterModel {

    private final Collection<Symbol> symbols;
    private final Editable target;
    private Symbol symbol;

    public CharacterModel(Collection<Symbol> symbols, Editable target) {
        this.symbols = symbols;
        this.target = target;
    }

    public Collection<Symbol> getSymbols() {
        return symbols;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public String getDefaultFontFamily() {
        return target.getDefaultFontFamily();
    }

    /** Inserts the chosen symbol. */
    public void insert() {
        // Nothing is inserted until a symbol has been chosen with setSymbol.
        if (symbol != null) {
            target.insert(symbol);
        }
    }
}
