/*
 * Reports, through the AtomChecker base, each atom whose Z coordinate is not exactly zero.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Analyzes {@link Molecule}s for non 2D atom positions.
 * 
 */

@CheckerInfo(
		name="Three Dimension Checker", 
		localMenuName="Three Dimensional Structure", 
		description="Detects atoms with non-zero Z-coordinates", 
		noErrorMessage="No three dimensional coordinate found", 
		oneErrorMessage="atom with three dimensional coordinates found", 
		moreErrorMessage="atoms with three dimensional coordinates found"
		)
public class ThreeDimensionChecker extends AtomChecker{

    /**
     * Creates {@link ThreeDimensionChecker}.
     */
    public ThreeDimensionChecker(){
        super(StructureCheckerErrorType.THREE_DIM);
    }

    protected boolean check(Molecule m, MolAtom atom){
        // Exact comparison: any nonzero Z, even 1e-9, counts, while -0.0 equals 0.0 and is not
        // reported.
        return (atom.getZ() != 0.0d);
    }
}
