package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;

/**
 * Builds amino acid residues as contracted superatom groups.
 */
public class PeptideReader {

    /**
     * Adds the residue of a three letter name to mol as a contracted superatom group whose
     * backbone N has attachment order 1 and carbonyl C order 2.
     * @param configuration 0 unspecified, 1 L, 2 D
     * @return the superatom
     */
    public SgroupAtom threeLetterStrToSgroup(Molecule mol, String name, int configuration)
            throws MolFormatException {
        String smi = AminoAcidSource.getInstance().getSmiles(name);
        // The length test keeps the terminal groups "H" and "OH" out.
        if (smi == null || name.length() != 3) {
            throw new MolFormatException("Unknown amino acid: " + name);
        }
        if (configuration == 0) {
            // Configuration 0 removes every "@", leaving all centres unspecified, side chains
            // included. Values other than 0 and 2 keep the L form.
            smi = smi.replace("@", "");
        } else if (configuration == 2) {
            // "#" is a placeholder that no residue SMILES contains. The swap inverts every centre,
            // including those on the Ile and Thr side chains.
            smi = smi.replace("@@", "#").replace("@", "@@").replace("#", "@");
        }
        Molecule m = new Molecule();
        try {
            SmilesImport si = new SmilesImport();
            si.readMol(smi, m);
        } catch (IOException ex) {
            throw new MolFormatException(ex.getMessage(), ex);
        }
        SuperatomSgroup sg = new SuperatomSgroup(m);
        for (int i = 0; i < m.getAtomCount(); i++) {
            sg.add(m.getAtom(i));
        }
        // Atom 0 is taken as the backbone N and the second to last as the carbonyl C, which
        // follows from residue SMILES that start with N and end with "C(=O)".
        MolAtom n = m.getAtom(0);
        MolAtom c = m.getAtom(m.getAtomCount() - 2);
        n.setAttach(1, sg);
        c.setAttach(2, sg);
        sg.addAttachAtom(n);
        sg.addAttachAtom(c);
        sg.setSubscript(name);
        m.addSgroup(sg);
        // Contracted before fusing into mol; the superatom obtained next is the one returned.
        sg.contract(0);
        SgroupAtom atom = sg.getSuperAtom();
        mol.fuse(m);
        return atom;
    }
}
