package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

import java.awt.Component;
import java.util.Collection;

/**
 * Offers symbols to insert: the recently used ones next to the source component, and the whole
 * table on request.
 */
public interface SymbolsDialogProvider {

    /**
     * @param location where to show next to the source: 3 left, 5 below, 7 right (as on a dial)
     */
    void open(Component source, int location, Collection<Symbol> recent, Editable target);
}
