/*
 * Decides whether a 2D drawing is probably not a chemical structure. It combines a test of which
 * elements the atoms are with the results of four geometry checkers run on the same molecule. A
 * result comes only when the atom mix looks doodle-like and at least one geometry problem goes
 * past its share threshold. The four sub-checkers are fields, are reused on every call, and only
 * the sizes of their atom or bond lists are read.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

@CheckerInfo(
    name = "OCR Error Checker",
    localMenuName = "OCR Errors",
    description = "Detects drawings that are probably not chemical structures, often resulted from incorrect optical scanning of documents",
    noErrorMessage = "No OCR error found",
    oneErrorMessage = "OCR error found",
    moreErrorMessage = "OCR errors found",
    severity = CheckerSeverity.ERROR)
public class OCRErrorChecker extends AbstractStructureChecker {

    /**
     * Built with 0.1. The bonds in its result are measured against the 0.89 threshold, which is
     * higher than the 0.49 threshold the other three sub-checkers share.
     */
    BondAngleChecker angleChecker = new BondAngleChecker(0.1);
    BondLengthChecker lengthChecker = new BondLengthChecker();
    OverlappingAtomsChecker overlappingAtomsChecker = new OverlappingAtomsChecker();
    OverlappingBondsChecker overlappingBondsChecker = new OverlappingBondsChecker();

    public OCRErrorChecker() {
        super(StructureCheckerErrorType.DOODLE);
        this.setName("OCR Error");
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Only 2D coordinates are judged. 0D and 3D input returns null before any sub-checker
        // runs.
        if (molecule.getDim() == 0 || molecule.getDim() == 3) {
            return null;
        }

        // The element test runs first, and && short-circuits, so the four sub-checkers run only
        // for molecules that already look doodle-like.
        if (compoundsLookLikeDoodle(molecule) && hasTooManyDrawingProblem(molecule)) {
            return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), new ArrayList<MolBond>(), getErrorType(), molecule,
                    getDescription(), getName(), getLocalMenuName(), getHelpText(), getIcon());
        } else {
            return null;
        }
    }

    private boolean hasTooManyDrawingProblem(final Molecule molecule) {
        // One problem type going past its threshold is enough. For example, 10 bonds of which 5
        // are flagged by the length checker gives 0.5, which is above 0.49. Angle problems must
        // reach more than 89 percent of bonds.
        return getProblemPercent(molecule, lengthChecker, molecule.getBondCount()) > .49
                || getProblemPercent(molecule, angleChecker, molecule.getBondCount()) > .89
                || getProblemPercent(molecule, overlappingBondsChecker, molecule.getBondCount()) > .49
                || getProblemPercent(molecule, overlappingAtomsChecker, molecule.getAtomCount()) > .49;
    }

    private double getProblemPercent(final Molecule molecule, final StructureChecker checker, final int maxCount) {
        final StructureCheckerResult result = checker.check(molecule);
        // Overlapping atoms are divided by the atom count passed in, and the other three by the
        // bond count. A null sub-result counts as zero problems.
        return result == null ? 0.d : (checker == overlappingAtomsChecker ? result.getAtoms().size() : result.getBonds().size()) / (double) maxCount;
    }

    private static boolean compoundsLookLikeDoodle(Molecule molecule) {
        int explicitHydrogenCount = 0;
        int carbonCount = 0;
        int oxygenCount = 0;
        int iodCount = 0;
        int heteroAtomCount = 0;
        int notAnElementCount = 0;
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final int atno = molecule.getAtom(i).getAtno();
            if (atno == 1) {
                explicitHydrogenCount++;
            } else if (atno == 6) {
                carbonCount++;
            } else if (atno == 8) {
                oxygenCount++;
            } else if (atno == 53) {
                iodCount++;
            } else if (atno < 128) {
                heteroAtomCount++;
            } else {
                notAnElementCount++;
            }
        }
        // Atoms numbered 128 or above are taken out of the denominator, so they count toward
        // neither ratio.
        final int atomCount = molecule.getAtomCount() - notAnElementCount;
        // Heteroatoms here exclude H, C, O and I. Example: 20 atoms, 18 of them C or H, plus one N
        // and one Cl, give 2/20 = 0.1, which is not below 0.015, so the molecule is not
        // doodle-like. Twelve carbons give no heteroatoms and a ratio of 1.0, so they pass.
        return oxygenCount < 4
                && iodCount < 4
                && (heteroAtomCount == 0 || (heteroAtomCount == 1 && atomCount <= 10) || heteroAtomCount / (double) atomCount < 0.015)
                && ((explicitHydrogenCount + carbonCount) / (double) atomCount > 0.9 || atomCount < 15);
    }
}
