package beldetia.marvin.io.formats.pdb;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.CdkConverter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

/**
 * Reads Protein Data Bank files through the CDK's PDB reader (all models merged into one
 * molecule, in 3D). Bond orders are kept only when they are fixed.
 */
public class PDBReader {
    private MolInputStream input;
    private boolean fixBondTypes;
    private int hydrogenize;

    public void setInput(MolInputStream mis) {
        input = mis;
    }

    /** Whether bond orders are assigned from the residue templates; otherwise all bonds are single. */
    public void setFixBondTypes(boolean b) {
        fixBondTypes = b;
    }

    /** Hydrogen addition flags of {@link Hydrogenize#addHAtoms}; 0 adds none. */
    public void setHydrogenize(int flags) {
        hydrogenize = flags;
    }

    /** Reads the structure, or returns null at the end of the input. */
    public Molecule read() throws IOException {
        // input is cleared after the first read, so a whole stream is one structure and later
        // calls return null.
        if (input == null) {
            return null;
        }
        try (org.openscience.cdk.io.PDBReader r = new org.openscience.cdk.io.PDBReader(input)) {
            IChemFile cf = r.read(CdkConverter.BUILDER.newInstance(IChemFile.class));
            // This is reached only when the CDK read succeeds; on a CDKException the input stays
            // set.
            input = null;
            Molecule mol = new Molecule();
            // Every model's containers are fused into one molecule, with atoms in container order.
            for (IAtomContainer ac : ChemFileManipulator.getAllAtomContainers(cf)) {
                Molecule m = new Molecule();
                m.setDim(CdkConverter.fromCdk(ac, m));
                // Bond orders are reset per container before fusing, so every bond in the result
                // is single.
                if (!fixBondTypes) {
                    for (int i = 0; i < m.getBondCount(); i++) {
                        m.getBond(i).setType(MolBond.SINGLE);
                    }
                }
                mol.fuse(m);
            }
            // Marked 3D whatever dimension fromCdk reported for each container.
            mol.setDim(3);
            // Hydrogens are added once, to the merged molecule, and only when flags were set.
            if (hydrogenize != 0) {
                Hydrogenize.addHAtoms(mol, null, hydrogenize);
            }
            return mol;
        } catch (CDKException ex) {
            throw new MolFormatException("Invalid PDB input: " + ex.getMessage(), ex);
        }
    }
}
