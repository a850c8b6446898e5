/*
 * Reads MDL records from a text stream, one record per readMol call. initMolImport must run first
 * to open the reader. readMol gathers lines up to a "$$$$" line, then sends text starting with
 * "$RXN" to readReaction and anything else to read, which parses V2000 or V3000 molfiles.
 * createMol supplies an RgMolecule so a reaction can be stored as its root.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.CdkConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.IChemObjectReader;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;

/**
 * MDL molfile (V2000 and V3000) and Rxnfile import through the CDK readers. The SDF data
 * fields come as record properties (see the record reader).
 */
public class MolImport extends MolImportModule {
    /**
     * Shared by all readMol calls; each call consumes one record from it.
     */
    private BufferedReader reader;

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        String enc = is.getEncoding() != null ? is.getEncoding().name() : "UTF-8";
        reader = new BufferedReader(new InputStreamReader(is, enc));
    }

    /** An R-group molecule, so that a reaction can be read as its root. */
    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        // The "$$$$" separator line is consumed but not kept; the end of the stream also ends a
        // record.
        while ((line = reader.readLine()) != null && !line.startsWith("$$$$")) {
            sb.append(line).append('\n');
        }
        String text = sb.toString();
        // Blank text, as after a final "$$$$", signals the end of input without clearing mol.
        if (text.trim().isEmpty()) {
            return false;
        }
        mol.clearForImport("mol");
        try {
            if (text.startsWith("$RXN")) {
                readReaction(text, mol);
            } else {
                // A non-reaction R-group molecule with a root is filled through its root, while
                // the name still goes on mol.
                String title = read(text, mol instanceof RgMolecule && !(mol instanceof RxnMolecule)
                        && ((RgMolecule) mol).getRoot() != null ? ((RgMolecule) mol).getRoot() : mol);
                if (title != null && !title.trim().isEmpty()) {
                    mol.setName(title.trim());
                }
            }
        } catch (CDKException | RuntimeException ex) {
            // Parser failures and runtime errors, such as a malformed alias index, surface as
            // MolFormatException.
            throw new MolFormatException("Invalid molfile: " + ex.getMessage(), ex);
        }
        return true;
    }

    /** Reads the molfile into mol; returns its title line. */
    private static String read(String text, Molecule mol) throws CDKException, IOException {
        IAtomContainer ac;
        java.util.Map<Integer, String> aliases = new java.util.HashMap<>();
        // "V3000" anywhere in the text, usually in the counts line, selects the V3000 reader.
        if (text.contains("V3000")) {
            try (MDLV3000Reader r = new MDLV3000Reader(new StringReader(text), IChemObjectReader.Mode.STRICT)) {
                ac = r.read(CdkConverter.BUILDER.newAtomContainer());
            }
        } else {
            // alias lines ("A  nnn" + text) are kept as atom aliases; the CDK would make pseudo atoms
            StringBuilder sb = new StringBuilder();
            // Limit -1 keeps trailing empty strings, so rejoining with no newline after the last
            // element reproduces the text minus the alias lines.
            String[] lines = text.split("\n", -1);
            boolean ctab = true;
            for (int i = 0; i < lines.length; i++) {
                // ctab turns false at the first "M  END" and stays false, so later lines are kept
                // as they are. i > 3 skips the three header lines and the counts line. An alias
                // line takes the next line as its text and skips it: "A    2" then "OMe" maps
                // zero-based index 1 to "OMe".
                ctab &= !lines[i].startsWith("M  END");
                if (ctab && i > 3 && lines[i].startsWith("A  ") && i + 1 < lines.length) {
                    aliases.put(Integer.parseInt(lines[i].substring(3).trim()) - 1, lines[++i].trim());
                } else {
                    sb.append(lines[i]).append(i + 1 < lines.length ? "\n" : "");
                }
            }
            try (MDLV2000Reader r = new MDLV2000Reader(new java.io.ByteArrayInputStream(
                    sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)), IChemObjectReader.Mode.STRICT)) {
                ac = r.read(CdkConverter.BUILDER.newAtomContainer());
            }
        }
        if (ac == null) {
            throw new CDKException("no molecule");
        }
        // Alias indexes count from the molfile's first atom, so they are shifted by the atoms mol
        // held before the conversion.
        int n0 = mol.getAtomCount();
        mol.setDim(CdkConverter.fromCdk(ac, mol));
        aliases.forEach((i, a) -> mol.getAtom(n0 + i).setAliasstr(a));
        return ac.getTitle();
    }

    /**
     * A RxnMolecule is filled directly, any other RgMolecule gets a new RxnMolecule as its root,
     * and a plain Molecule is rejected. Components are added by role before the reaction arrow is
     * set.
     */
    private static void readReaction(String text, Molecule mol) throws CDKException, IOException {
        RxnMolecule rxn;
        if (mol instanceof RxnMolecule) {
            rxn = (RxnMolecule) mol;
        } else if (mol instanceof RgMolecule) {
            rxn = new RxnMolecule();
            ((RgMolecule) mol).setRoot(rxn);
        } else {
            throw new MolFormatException("A reaction cannot be read into a molecule");
        }
        IReaction r;
        try (MDLRXNV2000Reader rr = new MDLRXNV2000Reader(new StringReader(text))) {
            r = rr.read(CdkConverter.BUILDER.newReaction());
        }
        add(rxn, r.getReactants(), RxnMolecule.REACTANTS);
        add(rxn, r.getAgents(), RxnMolecule.AGENTS);
        add(rxn, r.getProducts(), RxnMolecule.PRODUCTS);
        rxn.setReactionArrow();
        Object title = r.getProperty(CDKConstants.TITLE);
        if (title != null) {
            mol.setName(title.toString().trim());
        }
    }

    /**
     * Each container becomes a new Molecule with its own dimension, added to rxn under the given
     * role.
     */
    private static void add(RxnMolecule rxn, org.openscience.cdk.interfaces.IAtomContainerSet set, int type) {
        for (IAtomContainer ac : set.atomContainers()) {
            Molecule m = new Molecule();
            m.setDim(CdkConverter.fromCdk(ac, m));
            rxn.addComponent(m, type);
        }
    }
}
