package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

/**
 * The text a symbol is inserted into.
 */
public interface Editable {

    String getDefaultFontFamily();

    /**
     * Receives the symbol chosen in the dialog.
     */
    void insert(Symbol symbol);
}
