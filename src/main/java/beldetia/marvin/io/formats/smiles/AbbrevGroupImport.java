package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Abbreviated group definitions, one a line: name, tab, SMILES of the group, then optional
 * tab separated fields leftName=..., rightName=..., center=AUTO and a number (the 1-based
 * attachment atom; the first atom by default). Each line gives a 2D molecule named after the
 * group that holds the group as an expanded superatom S-group with its attachment point.
 */
public class AbbrevGroupImport extends MolImportModule {
    private BufferedReader reader;

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        String enc = is.getEncoding() != null ? is.getEncoding().name() : "UTF-8";
        reader = new BufferedReader(new InputStreamReader(is, enc));
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        String line;
        // Blank lines are skipped; only the end of input returns false.
        do {
            line = reader.readLine();
        } while (line != null && line.trim().isEmpty());
        if (line == null) {
            return false;
        }
        // Trimming before the split drops leading and trailing tabs; two tabs in a row still give
        // an empty field.
        String[] f = line.trim().split("\t");
        if (f.length < 2) {
            throw new MolFormatException("Invalid abbreviated group line: " + line);
        }
        mol.clearForImport("abbrevgroup");
        // Fused into the cleared mol, so every atom of mol belongs to the group.
        mol.fuse(new SmilesImport().parse(f[1]));
        SuperatomSgroup sg = new SuperatomSgroup(mol, true);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            sg.add(mol.getAtom(i));
        }
        sg.setSubscript(f[0]);
        int att = 0;
        // Extra fields may come in any order and the last number wins; unknown fields such as
        // center=AUTO are ignored.
        for (int k = 2; k < f.length; k++) {
            if (f[k].startsWith("leftName=")) {
                sg.getSuperAtom().setLeftName(f[k].substring(9));
            } else if (f[k].startsWith("rightName=")) {
                sg.getSuperAtom().setRightName(f[k].substring(10));
            } else if (f[k].matches("\\d+")) {
                // The number is 1-based: "3" selects atom index 2, and "0" gives -1, which is
                // rejected below.
                att = Integer.parseInt(f[k]) - 1;
            }
        }
        // The default is atom 0, so a group without a number is attached at its first atom.
        if (att < 0 || att >= mol.getAtomCount()) {
            throw new MolFormatException("No attachment atom " + (att + 1) + " in " + line);
        }
        MolAtom a = mol.getAtom(att);
        a.setRadical(0); // the free valence of a bracket atom ([N+]) is its attachment, not a radical
        a.setAttach(1, sg);
        mol.addSgroup(sg, false);
        // The group is laid out in 2D after the S-group has been added, and the molecule is named
        // after the group.
        mol.clean(2, null);
        mol.setName(f[0]);
        return true;
    }
}
