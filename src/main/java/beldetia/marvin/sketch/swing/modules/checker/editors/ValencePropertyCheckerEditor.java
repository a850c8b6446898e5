package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.ValencePropertyChecker;

/**
 * A {@link beldetia.marvin.sketch.swing.checker.editor.CheckerEditor} for {@link ValencePropertyChecker} instances: chooses whether atoms with their default or with another valence set are reported.
 */
public class ValencePropertyCheckerEditor extends OptionsCheckerEditor<ValencePropertyChecker> {

    public ValencePropertyCheckerEditor() {
        super(ValencePropertyChecker.class);
        // Both boxes may be checked, or neither. Each is written to the checker as soon as it is
        // clicked.
        addOption("Default valence", ValencePropertyChecker::isSearchDefaultValence,
                ValencePropertyChecker::setSearchDefaultValence);
        addOption("Non-default valence", ValencePropertyChecker::isSearchNonDefaultValence,
                ValencePropertyChecker::setSearchNonDefaultValence);
    }
}
