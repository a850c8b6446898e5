/*
 * Edits a RatomChecker through five check boxes, one for each kind of R-atom search, each bound to
 * the checker's matching is and set methods. The order of the addOption calls fixes the order of
 * the boxes and of the option names in the configuration text.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.RatomChecker;

/**
 * A {@link beldetia.marvin.sketch.swing.checker.editor.CheckerEditor} for {@link RatomChecker} instances: chooses which R-atoms are reported.
 */
public class RatomCheckerEditor extends OptionsCheckerEditor<RatomChecker> {

    public RatomCheckerEditor() {
        super(RatomChecker.class);
        addOption("All R-atoms", RatomChecker::isSearchAll, RatomChecker::setSearchAll);
        addOption("Disconnected", RatomChecker::isSearchDisconnected, RatomChecker::setSearchDisconnected);
        addOption("Generic", RatomChecker::isSearchGeneric, RatomChecker::setSearchGeneric);
        addOption("Linker", RatomChecker::isSearchLinker, RatomChecker::setSearchLinker);
        addOption("Nested", RatomChecker::isSearchNested, RatomChecker::setSearchNested);
    }
}
