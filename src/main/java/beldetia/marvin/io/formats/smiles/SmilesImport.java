/*
 * Reads SMILES, reaction SMILES and SMARTS lines into project molecules. initMolImport opens the
 * line reader and switches to SMARTS mode for a format name containing "smarts"; readMol skips
 * blank lines and passes each line on, where the first token without whitespace is the structure
 * and the rest holds the extended field and the name. parse uses the CDK SMILES parser and falls
 * back to the SMARTS parser for strings it rejects; readQuery maps query atoms and bonds. A static
 * weak map shared by all importers keeps each query molecule's source string, which
 * getSmartsSource returns and the SMILES exporter reuses for SMARTS output.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.CdkConverter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * SMILES and SMARTS import. The SMILES string is parsed by the CDK and converted to the
 * project's molecule in atom order; text after the SMILES is the name. An extended
 * "|...|" field is read by {@link #readExtendedFeatures} (only CXSMILES reads it).
 * Options: 'q' reads SMARTS.
 */
public class SmilesImport extends MolImportModule {
    /** Query strings of the molecules imported from SMARTS, for substructure search. */
    private static final Map<Molecule, String> SMARTS_SOURCES = new WeakHashMap<>();

    /**
     * Set to true by initMolImport or setOptions; only copyOptions can set it back to false, so
     * otherwise it holds for every later line.
     */
    protected boolean querySmarts = false;
    /**
     * Created by initMolImport, which must run before readMol(Molecule) is called.
     */
    private BufferedReader reader;

    public SmilesImport() {
    }

    /** Copies the options of another importer. */
    void copyOptions(SmilesImport o) {
        // Only the SMARTS mode is carried over.
        querySmarts = o.querySmarts;
    }

    @Override
    public void initMolImport(MolInputStream is) throws IOException {
        String f = is.getFormat();
        // Matches, for example, "smarts" or "cxsmarts" in any case.
        if (f != null && f.toLowerCase().contains("smarts")) {
            querySmarts = true;
        }
        // The stream's declared charset is used when there is one, and UTF-8 otherwise.
        String enc = is.getEncoding() != null ? is.getEncoding().name() : "UTF-8";
        reader = new BufferedReader(new InputStreamReader(is, enc));
    }

    @Override
    public void setOptions(String opts) {
        if (opts == null) {
            return;
        }
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < opts.length(); ) {
            int ii = setOptions(opts, i, fields);
            // An unrecognized character leaves the index unchanged, so the loop steps past it
            // instead of repeating forever.
            i = ii > i ? ii : i + 1;
        }
    }

    /** Reads the option at index i; returns the index after it. */
    int setOptions(String opts, int i, List<String> fields) {
        // Returning i unchanged signals an unknown option to the caller.
        char c = opts.charAt(i);
        if (c == 'q') {
            querySmarts = true;
            return i + 1;
        }
        return i;
    }

    @Override
    public Molecule createMol() {
        // The R-group wrapper lets a reaction line become its root.
        return new RgMolecule();
    }

    @Override
    public boolean readMol(Molecule mol) throws IOException {
        String line;
        do {
            line = reader.readLine();
        } while (line != null && line.trim().isEmpty());
        return line != null && readMol(line, mol);
    }

    /** Reads a SMILES (or SMARTS) line, with an optional extended field and name, into mol. */
    public boolean readMol(String smiles, Molecule mol) throws IOException {
        String line = smiles.trim();
        int sp = 0;
        // The structure ends at the first whitespace: for "CCO |x| ethanol", smi is "CCO" and rest
        // is "|x| ethanol".
        while (sp < line.length() && !Character.isWhitespace(line.charAt(sp))) {
            sp++;
        }
        String smi = line.substring(0, sp);
        String rest = line.substring(sp).trim();
        // The molecule is cleared and reset to no coordinates before anything is added.
        mol.clearForImport(querySmarts ? "smarts" : "smiles");
        mol.setDim(0);
        // Atoms go into the root of an R-group molecule when it has one, and into mol itself
        // otherwise.
        Molecule target = mol instanceof RgMolecule && !(mol instanceof RxnMolecule)
                ? ((RgMolecule) mol).getRoot() : mol;
        if (target == null) {
            target = mol;
        }
        boolean query = querySmarts;
        // Any '>' marks reaction SMILES.
        if (smi.indexOf('>') >= 0) {
            readReaction(smi, mol, target);
        } else {
            Molecule part = parse(smi);
            // A line read in SMILES mode can still come back as a query through the SMARTS
            // fallback in parse, and it is then recorded as SMARTS too.
            query |= getSmartsSource(part) != null;
            target.fuse(part);
        }
        setChiralFlag(target);
        if (rest.startsWith("|")) {
            // The field starts after the first '|' that follows the structure; if a closing '|' is
            // found, the name is the text after it, and otherwise no name is kept.
            int end = readExtendedFeatures(line.indexOf('|', sp) + 1, line, mol);
            rest = end >= 0 && end < line.length() ? line.substring(end + 1).trim() : "";
        }
        if (!rest.isEmpty()) {
            mol.setName(rest);
        }
        mol.setInputFormat(querySmarts ? "smarts" : "smiles");
        // Both the outer molecule and the target are used as keys, so a lookup by either one gives
        // the source string; the weak keys let entries disappear together with their molecules.
        if (query) {
            synchronized (SMARTS_SOURCES) {
                SMARTS_SOURCES.put(mol, smi);
                SMARTS_SOURCES.put(target, smi);
            }
        }
        return true;
    }

    private void readReaction(String smi, Molecule mol, Molecule target) throws IOException {
        RxnMolecule rxn;
        if (target instanceof RxnMolecule) {
            rxn = (RxnMolecule) target;
        } else if (mol instanceof RgMolecule) {
            rxn = new RxnMolecule();
            ((RgMolecule) mol).setRoot(rxn);
        } else {
            throw new MolFormatException("A reaction cannot be read into a molecule: " + smi);
        }
        rxn.setDim(0);
        // The -1 limit keeps empty parts, so "CC>>CO" splits into three parts with an empty agent
        // part; any count of '>' other than two is rejected.
        String[] parts = smi.split(">", -1);
        if (parts.length != 3) {
            throw new MolFormatException("Invalid reaction SMILES: " + smi);
        }
        int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
        for (int k = 0; k < 3; k++) {
            if (parts[k].isEmpty()) {
                continue;
            }
            // Dot-separated fragments each become a separate component of that side.
            for (String comp : parts[k].split("\\.")) {
                rxn.addComponent(parse(comp), types[k]);
            }
        }
    }

    /** Parses a SMILES or SMARTS string into a new molecule. */
    Molecule parse(String smi) throws MolFormatException {
        Molecule m = new Molecule();
        // In SMARTS mode the CDK SMARTS parser is used directly, and its error text goes into the
        // exception.
        if (querySmarts) {
            IAtomContainer q = CdkConverter.BUILDER.newAtomContainer();
            if (!Smarts.parse(q, smi)) {
                throw new MolFormatException("Invalid SMARTS: " + smi + " (" + Smarts.getLastErrorMesg() + ")");
            }
            readQuery(q, m);
            synchronized (SMARTS_SOURCES) {
                SMARTS_SOURCES.put(m, smi);
            }
            return m;
        }
        try {
            SmilesParser sp = new SmilesParser(CdkConverter.BUILDER);
            // Kekulization turns aromatic input into explicit single and double bonds.
            sp.kekulise(true);
            IAtomContainer ac = sp.parseSmiles(smi);
            // fromCdk returns the dimension of any coordinates it copied; setBracketHcounts then
            // relies on m keeping the same atom order as ac.
            int dim = CdkConverter.fromCdk(ac, m);
            m.setDim(dim);
            setBracketHcounts(smi, ac, m);
        } catch (InvalidSmilesException ex) {
            // a recognized SMILES line may be a SMARTS query ("[#6][OX2H]")
            IAtomContainer q = CdkConverter.BUILDER.newAtomContainer();
            // Only when the SMARTS parser also rejects the string is the original SMILES error
            // reported.
            if (!Smarts.parse(q, smi)) {
                throw new MolFormatException("Invalid SMILES: " + smi + " (" + ex.getMessage() + ")", ex);
            }
            readQuery(q, m);
            synchronized (SMARTS_SOURCES) {
                SMARTS_SOURCES.put(m, smi);
            }
        }
        return m;
    }

    /**
     * A bracket atom with fewer H than its usual valence gives is a radical (C[CH]O, [CH2]),
     * one with more H gets that valence ([SH4]).
     */
    private static void setBracketHcounts(String smi, IAtomContainer ac, Molecule m) {
        // n follows the parser's atom numbering, which is the order in which atom symbols appear:
        // bracket atoms and organic-subset symbols advance it, while bonds, ring digits and
        // parentheses do not.
        int n = 0;
        for (int i = 0; i < smi.length() && n < m.getAtomCount(); i++) {
            char c = smi.charAt(i);
            if (c == '%') {
                // A '%' introduces a two-digit ring closure, so both digits are passed over.
                i += 2;
            } else if (c == '[') {
                // Only bracket atoms give an explicit H count in the string; the CDK's count for
                // them is compared with the count the project computes.
                int end = smi.indexOf(']', i);
                MolAtom a = m.getAtom(n);
                Integer h = ac.getAtom(n++).getImplicitHydrogenCount();
                // Skipped for hydrogen, for atom numbers of 128 and above, and for atoms that
                // already carry a radical.
                if (h != null && a.getAtno() > 1 && a.getAtno() < 128 && a.getRadical() == 0) {
                    a.valenceCheck();
                    // d is the hydrogen shortfall: with a computed count of 4 and a read count of
                    // 2, d = 2 gives setRadical(2); with a computed count of 2 and a read count of
                    // 4, d = -2 and the valence property becomes getValence() + 2.
                    int d = a.getImplicitHcount() - h;
                    // A shortfall of 4 or more leaves the atom unchanged.
                    if (d > 0 && d < 4) {
                        a.setRadical(d);
                    } else if (d < 0) {
                        a.setValenceProp(a.getValence() - d);
                    }
                }
                // Scanning continues after the ']'; an unclosed bracket ends the scan.
                i = end < 0 ? smi.length() : end;
            } else if (Character.isUpperCase(c) || "bcnops*".indexOf(c) >= 0) {
                n++;
                // Cl and Br are two-letter atoms, so their second letter is skipped; the lowercase
                // letters in "bcnops" are aromatic atoms and '*' is a wildcard, and each counts as
                // one atom.
                i += (c == 'C' || c == 'B') && i + 1 < smi.length() && "lr".indexOf(smi.charAt(i + 1)) >= 0 ? 1 : 0;
            }
        }
    }

    /** Converts the parsed SMARTS query atoms and bonds: element, charge and the atom's query string. */
    private static void readQuery(IAtomContainer q, Molecule m) {
        List<MolAtom> atoms = new ArrayList<>();
        for (IAtom ref : q.atoms()) {
            IAtom a = AtomRef.deref(ref);
            // References are unwrapped to reach the query expression; an atom without one becomes
            // an ANY atom with charge 0.
            Expr e = a instanceof QueryAtom ? ((QueryAtom) a).getExpression() : null;
            int z = e != null ? element(e) : 0;
            MolAtom ma = new MolAtom(z > 0 ? z : MolAtom.ANY);
            ma.setCharge(e != null ? charge(e) : 0);
            // The atom's SMARTS text is kept whenever the element alone does not describe it, so C
            // keeps only its element while [N+] or [#6;R] also keep the query string.
            if (e != null && (z <= 0 || !isPlainElement(e))) {
                ma.setQuerystr(Smarts.generateAtom(e));
            }
            // Query atoms get no implicit hydrogens.
            ma.setImplicitHcount(0);
            Integer map = ref.getProperty(org.openscience.cdk.CDKConstants.ATOM_ATOM_MAPPING);
            if (map != null && map > 0) {
                ma.setAtomMap(map);
            }
            m.add(ma);
            atoms.add(ma);
        }
        for (IBond ref : q.bonds()) {
            IBond b = BondRef.deref(ref);
            int type = MolBond.SINGLE;
            if (b instanceof QueryBond) {
                Expr e = ((QueryBond) b).getExpression();
                switch (e.type()) {
                    case ALIPHATIC_ORDER:
                    // An order of 2 or 3 maps to double or triple; any other order, and any
                    // expression type not listed, becomes single.
                    case ORDER: type = e.value() == 2 ? MolBond.DOUBLE : e.value() == 3 ? MolBond.TRIPLE : MolBond.SINGLE; break;
                    case IS_AROMATIC: type = MolBond.AROMATIC; break;
                    case SINGLE_OR_AROMATIC: type = MolBond.SINGLE_OR_AROMATIC; break;
                    case DOUBLE_OR_AROMATIC: type = MolBond.DOUBLE_OR_AROMATIC; break;
                    case SINGLE_OR_DOUBLE: type = MolBond.SINGLE_OR_DOUBLE; break;
                    case TRUE: type = MolBond.ANY; break;
                    default: type = MolBond.SINGLE;
                }
            }
            // Bond ends are found by their index in q, which matches the order in which the atoms
            // were added to m.
            m.add(new MolBond(atoms.get(q.indexOf(ref.getBegin())), atoms.get(q.indexOf(ref.getEnd())), type));
        }
    }

    private static boolean isPlainElement(Expr e) {
        return e.type() == Expr.Type.ELEMENT || e.type() == Expr.Type.ALIPHATIC_ELEMENT;
    }

    /** The element an expression requires, or 0. */
    private static int element(Expr e) {
        switch (e.type()) {
            case ELEMENT:
            case ALIPHATIC_ELEMENT:
            case AROMATIC_ELEMENT:
                return e.value();
            case AND: {
                // Only AND is searched, left side first; an OR of elements such as [C,N] gives 0
                // and so an ANY atom.
                int z = element(e.left());
                return z > 0 ? z : element(e.right());
            }
            default:
                return 0;
        }
    }

    /** The formal charge an expression requires, or 0. */
    private static int charge(Expr e) {
        switch (e.type()) {
            case FORMAL_CHARGE:
                return e.value();
            case AND: {
                // A charge nested inside AND is found on either side, so [N;+1] gives +1; under OR
                // or NOT it gives 0.
                int c = charge(e.left());
                return c != 0 ? c : charge(e.right());
            }
            default:
                return 0;
        }
    }

    /**
     * The SMARTS a query molecule was imported from, or null.
     */
    public static String getSmartsSource(Molecule m) {
        synchronized (SMARTS_SOURCES) {
            // The map is shared by all importers and WeakHashMap is not thread-safe, so every
            // access locks it.
            return SMARTS_SOURCES.get(m);
        }
    }

    /**
     * Sets whether the stereo read defines the absolute configuration: true when
     * an atom got a parity. Returns true.
     */
    boolean setChiralFlag(MoleculeGraph m) {
        boolean stereo = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Any parity bit in an atom's flags counts as stereo.
            stereo |= (m.getAtom(i).getFlags() & StereoConstants.PARITY_MASK) != 0;
        }
        m.setAbsStereo(stereo);
        return true;
    }

    /**
     * Reads the extended field starting at beginIndex; plain SMILES skips it.
     * @return the index of the closing '|', or -1
     */
    int readExtendedFeatures(int beginIndex, String line, Molecule m) throws IOException {
        // Only finds the closing '|' from beginIndex on, without reading the field's contents.
        return line.indexOf('|', beginIndex);
    }

}
