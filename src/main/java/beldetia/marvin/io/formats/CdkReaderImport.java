/*
 * Reads the whole input once in initMolImport with a CDK reader picked from the format name, and
 * keeps the resulting atom containers in an iterator. Each readMol call takes the next container.
 * If the container has no bonds, its atoms are first connected by 3D distance. The container is
 * then converted into the caller's Molecule. initMolImport must run before readMol, because
 * readMol depends on the iterator that it fills.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.rebond.RebondTool;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.io.Gaussian03Reader;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.Mol2Reader;
import org.openscience.cdk.io.XYZReader;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

/**
 * Import of the XYZ, Tripos Mol2 and Gaussian output formats through the CDK's readers; each
 * structure of the input is one molecule.
 */
public class CdkReaderImport extends MolImportModule {
    /**
     * Filled by initMolImport and advanced by each readMol call; it stays null until initMolImport
     * has run.
     */
    private Iterator<IAtomContainer> structures;

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        // A null format becomes "", which falls through to XYZ. For example, "mol2" selects
        // Mol2Reader, "gout" selects Gaussian03Reader, and anything else, including "", selects
        // XYZReader.
        String f = is.getFormat() != null ? is.getFormat().toLowerCase() : "";
        ISimpleChemObjectReader r = f.startsWith("mol2") ? new Mol2Reader(is)
                : f.startsWith("gout") ? new Gaussian03Reader(is) : new XYZReader(is);
        try {
            // The entire input is parsed here, so syntax errors show up at initialisation rather
            // than in a later readMol call.
            IChemFile cf = r.read(CdkConverter.BUILDER.newInstance(IChemFile.class));
            List<IAtomContainer> l = ChemFileManipulator.getAllAtomContainers(cf);
            structures = l.iterator();
        } catch (CDKException | RuntimeException ex) {
            // RuntimeExceptions thrown by the parser are wrapped the same way as CDKExceptions;
            // the message carries the lowercased format name, which may be empty.
            throw new MolFormatException("Invalid " + f + " input: " + ex.getMessage(), ex);
        } finally {
            // The reader is closed on success and on failure; the containers are already held in
            // memory, so readMol never needs the reader.
            r.close();
        }
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        // Returns false once every container has been handed out, or at once if the file held
        // none.
        if (!structures.hasNext()) {
            return false;
        }
        IAtomContainer ac = structures.next();
        // Only containers with no bonds at all are rebonded; a structure that came with bonds is
        // converted as read.
        if (ac.getBondCount() == 0) {
            // XYZ and Gaussian output list every atom (H too) without bonds: the atoms are
            // connected by their 3D distances and get no implicit H
            for (IAtom a : ac.atoms()) {
                // RebondTool decides bonds from covalent radii, so each atom gets one looked up
                // from its element symbol via its atomic number.
                a.setCovalentRadius(PeriodicSystem.getCovalentRadius(PeriodicSystem.getAtomicNumber(a.getSymbol())));
                a.setImplicitHydrogenCount(0);
            }
            try {
                // Following CDK's constructor order, the arguments are a maximum covalent radius
                // of 2.0, a minimum bond distance of 0.5 and a bond tolerance of 0.5.
                new RebondTool(2.0, 0.5, 0.5).rebond(ac);
            } catch (CDKException ex) {
                throw new MolFormatException("Cannot connect the atoms: " + ex.getMessage(), ex);
            }
        }
        // The import format "xyz" is passed for every input here, Mol2 and Gaussian included.
        mol.clearForImport("xyz");
        mol.setDim(CdkConverter.fromCdk(ac, mol));
        // Titles that are null or blank are ignored; any other title is trimmed before it becomes
        // the name.
        if (ac.getTitle() != null && !ac.getTitle().trim().isEmpty()) {
            mol.setName(ac.getTitle().trim());
        }
        return true;
    }
}
