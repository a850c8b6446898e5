package beldetia.calculations.stereo;

import beldetia.calculations.clean.CdkConvert;
import beldetia.struc.Molecule;
import org.openscience.cdk.stereo.Stereocenters;

/**
 * Stereo properties of a molecule's atoms, from the CDK stereocenter perception.
 */
public class Stereochemistry {

    private Stereocenters centers;
    private int atomCount;

    /**
     * This must be called before isAsymmetricAtom. Indices refer to the container built by
     * CdkConvert.toCdk.
     */
    public void setMolecule(Molecule mol) {
        atomCount = mol.getAtomCount();
        centers = Stereocenters.of(CdkConvert.toCdk(mol));
    }

    /** True for a tetrahedral stereocenter (an atom with four different ligands). */
    public boolean isAsymmetricAtom(int index) {
        // An out-of-range index gives false and never reaches the CDK lookup.
        return index >= 0 && index < atomCount && centers.isStereocenter(index)
                && centers.elementType(index) == Stereocenters.Type.Tetracoordinate;
    }
}
