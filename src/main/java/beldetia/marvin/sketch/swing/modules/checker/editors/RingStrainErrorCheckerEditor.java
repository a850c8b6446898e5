/*
 * Edits a RingStrainErrorChecker through three check boxes, for trans double, cumulated double and
 * triple bonds, each bound to the checker's matching detect getter and setter. The order of the
 * addOption calls fixes the order of the boxes and of the option names in the configuration text.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.checkers.RingStrainErrorChecker;

/**
 * A {@link beldetia.marvin.sketch.swing.checker.editor.CheckerEditor} for {@link RingStrainErrorChecker} instances: chooses which bonds of small rings are reported.
 */
public class RingStrainErrorCheckerEditor extends OptionsCheckerEditor<RingStrainErrorChecker> {

    public RingStrainErrorCheckerEditor() {
        super(RingStrainErrorChecker.class);
        addOption("Trans double bonds", RingStrainErrorChecker::isDetectTransDoubleBonds,
                RingStrainErrorChecker::setDetectTransDoubleBonds);
        addOption("Cumulated double bonds", RingStrainErrorChecker::isDetectCumulatedDoubleBonds,
                RingStrainErrorChecker::setDetectCumulatedDoubleBonds);
        addOption("Triple bonds", RingStrainErrorChecker::isDetectTripleBonds, RingStrainErrorChecker::setDetectTripleBonds);
    }
}
