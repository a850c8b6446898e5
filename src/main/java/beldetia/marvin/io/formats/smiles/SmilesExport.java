/*
 * Turns a molecule, an R-group root or a reaction into one line of SMILES, CXSMILES or SMARTS text
 * using the CDK generator. parseOption fills the option fields first. convert then takes the
 * recorded source string for SMARTS output when the import stored one, and otherwise calls
 * toSmiles; after that it appends the optional name and the tab-separated property values.
 * toSmiles sends a CX reaction to writeCxReaction, which builds one CDK reaction so that a single
 * extension field follows the whole reaction. Other reactions go through components, which joins
 * per-component strings with '.' and '>', and single molecules go through write, where the flavor
 * bits are built from the option fields.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.CdkConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * SMILES, CXSMILES and SMARTS export through the CDK's SMILES writer, one line per molecule.
 * Options: u unique (canonical; Kekule form unless a is given), a aromatize, -a keep Kekule form,
 * q plain SMILES without stereo, isotopes and atom maps (for query strings),
 * n the molecule name after a space (the name the import reads),
 * T<prop1>:<prop2>... append the given property values, tab separated.
 */
public class SmilesExport extends MolExportModule {
    /**
     * Flags set by the u, q and n options; negating the option clears the flag again.
     */
    private boolean unique, plain, name;
    /**
     * At zero the molecule decides: aromatic symbols are used only if it already has an aromatic
     * bond, and in write only when unique is also off.
     */
    private int aromatize = 0; // 1 aromatize, -1 do not
    /**
     * Property names from the T option, kept in the order given; each one adds a tab-separated
     * column, and a property the molecule lacks still gives an empty column.
     */
    private final List<String> titleProps = new ArrayList<>();

    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // The returned index can reach the end of the string, and then no option is read.
        i = parseCharIfOptionSign(opts, i);
        if (i >= opts.length()) {
            return i;
        }
        // The base module's options are tried first; a changed index means it consumed one.
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }
        char c = opts.charAt(i);
        if (c == 'u') {
            unique = !optionNegated;
            return i + 1;
        } else if (c == 'a') {
            aromatize = optionNegated ? -1 : 1;
            return i + 1;
        } else if (c == 'q') {
            plain = !optionNegated;
            return i + 1;
        } else if (c == 'n') {
            name = !optionNegated;
            return i + 1;
        } else if (c == 'T') {
            // T takes everything up to the next comma, so "Tmw:logp,u" gives the properties mw and
            // logp and leaves u for the next call; empty names from doubled colons are dropped.
            int end = opts.indexOf(',', i);
            end = end < 0 ? opts.length() : end;
            for (String p : opts.substring(i + 1, end).split(":")) {
                if (!p.isEmpty()) {
                    titleProps.add(p);
                }
            }
            return end;
        }
        // Returning the unchanged index tells the caller that the character was not recognized.
        return i;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // A format ending in "smarts" in either case selects SMARTS output, which reuses an
        // imported query's source string exactly instead of generating it again.
        boolean smarts = format != null && format.toLowerCase().endsWith("smarts");
        String s;
        if (smarts && SmilesImport.getSmartsSource(mol) != null) {
            s = SmilesImport.getSmartsSource(mol);
        } else {
            s = toSmiles(mol);
        }
        StringBuilder sb = new StringBuilder(s);
        if (name && mol.getName() != null && !mol.getName().isEmpty()) {
            // Newlines in the name would split the one-line record, so they become spaces.
            sb.append(' ').append(mol.getName().replace('\n', ' '));
        }
        for (String p : titleProps) {
            String v = mol.getProperty(p);
            sb.append('\t').append(v != null ? v.replace('\n', ' ') : "");
        }
        // Every record ends with a newline, which gives one line per molecule.
        return sb.append('\n').toString();
    }

    private String toSmiles(Molecule mol) throws MolExportException {
        // An R-group molecule is written through its root when it has one; a reaction is never
        // swapped for a root here.
        Molecule m = mol instanceof RgMolecule && !(mol instanceof RxnMolecule) && ((RgMolecule) mol).getRoot() != null
                ? ((RgMolecule) mol).getRoot() : mol;
        // A CX format with a reaction needs the whole-reaction writer, so that one extension field
        // covers all components.
        if (m instanceof RxnMolecule && format != null && format.toLowerCase().startsWith("cx")) {
            return writeCxReaction((RxnMolecule) m);
        }
        if (m instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) m;
            // Plain reaction SMILES takes the form reactants>agents>products, each side being its
            // components joined by '.'; an empty side leaves the arrows next to each other, as in
            // "CC>>CO".
            return components(rxn, RxnMolecule.REACTANTS) + ">" + components(rxn, RxnMolecule.AGENTS)
                    + ">" + components(rxn, RxnMolecule.PRODUCTS);
        }
        return write(m);
    }

    private String components(RxnMolecule rxn, int type) throws MolExportException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rxn.getComponentCount(type); i++) {
            String s = write(rxn.getComponent(type, i));
            // Components that write to an empty string are skipped, so no stray '.' appears.
            if (!s.isEmpty()) {
                sb.append(sb.length() > 0 ? "." : "").append(s);
            }
        }
        return sb.toString();
    }

    /** A reaction in CXSMILES: one extension field after the whole reaction, as the import reads it. */
    private String writeCxReaction(RxnMolecule rxn) throws MolExportException {
        // Each component is converted and added to one CDK reaction, in reactant, agent and
        // product order.
        IReaction r = CdkConverter.BUILDER.newInstance(IReaction.class);
        boolean arom = false;
        try {
            for (int t : new int[] {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS}) {
                for (int i = 0; i < rxn.getComponentCount(t); i++) {
                    Molecule c = rxn.getComponent(t, i);
                    IAtomContainer ac = CdkConverter.toCdk(CdkConverter.expanded(c));
                    // Aromaticity is decided per component, but a single aromatized component
                    // turns on aromatic symbols for the whole reaction string.
                    if (aromatize > 0 || (aromatize == 0 && hasAromaticBond(c))) {
                        CdkConverter.aromatize(ac);
                        arom = true;
                    }
                    if (t == RxnMolecule.REACTANTS) {
                        r.addReactant(ac);
                    } else if (t == RxnMolecule.AGENTS) {
                        r.addAgent(ac);
                    } else {
                        r.addProduct(ac);
                    }
                }
            }
            // q drops stereo, isotope masses and atom maps from the output.
            int flavor = plain ? 0 : SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.AtomAtomMap;
            // Coordinates go into the extension field only when the reaction has a nonzero
            // dimension.
            flavor |= rxn.getDim() > 0 ? SmiFlavor.CxSmilesWithCoords : SmiFlavor.CxSmiles;
            flavor |= unique ? SmiFlavor.Unique : 0;
            return new SmilesGenerator(flavor | (arom ? SmiFlavor.UseAromaticSymbols : 0)).create(r);
        } catch (CDKException ex) {
            // CDK failures become export exceptions that name the format.
            throw new MolExportException("Cannot write " + format + ": " + ex.getMessage(), ex);
        }
    }

    private String write(Molecule m) throws MolExportException {
        try {
            IAtomContainer ac = CdkConverter.toCdk(CdkConverter.expanded(m));
            boolean cx = format != null && format.toLowerCase().startsWith("cx");
            int flavor = plain ? 0 : SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.AtomAtomMap;
            int cxFlavor = cx ? (m.getDim() > 0 ? SmiFlavor.CxSmilesWithCoords : SmiFlavor.CxSmiles) : 0;
            // Without a or -a, a unique string comes out in Kekule form; otherwise aromatic
            // symbols follow the molecule's own aromatic bonds.
            boolean arom = aromatize > 0 || (aromatize == 0 && !unique && hasAromaticBond(m));
            if (unique && !plain) {
                // stereo and masses change the canonical order, so they are asked for only when
                // present: other molecules get the plain unique form
                if (!ac.stereoElements().iterator().hasNext()) {
                    flavor &= ~SmiFlavor.Stereo;
                }
                if (!hasIsotope(m)) {
                    flavor &= ~SmiFlavor.AtomicMass;
                }
            }
            // For CXSMILES the generator's Unique flag is enough, and control falls through to the
            // ordinary write together with cxFlavor.
            if (unique && cx) {
                flavor |= SmiFlavor.Unique;
            } else if (unique) {
                // the canonical aromatic form is the same for every writing of the molecule;
                // its Kekule form is made from that string so that it is unique too
                CdkConverter.aromatize(ac);
                // The canonical aromatic string; when aromatizing was asked for, it is the result.
                String s = new SmilesGenerator(flavor | SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols).create(ac);
                if (arom) {
                    return s;
                }
                try {
                    // Re-parses the canonical string and writes it uniquely without aromatic
                    // symbols, so, for example, benzene first written as "c1ccccc1" is returned in
                    // Kekule form.
                    return new SmilesGenerator(flavor | SmiFlavor.Unique).create(
                            new SmilesParser(CdkConverter.BUILDER).parseSmiles(s));
                } catch (CDKException ex) {
                    return s; // no Kekule form
                }
            }
            if (arom) {
                CdkConverter.aromatize(ac);
                flavor |= SmiFlavor.UseAromaticSymbols;
            }
            // Non-unique or CX output: cxFlavor is zero for plain SMILES, so only the CX formats
            // get the extension field.
            return new SmilesGenerator(flavor | cxFlavor).create(ac);
        } catch (CDKException ex) {
            throw new MolExportException("Cannot write " + format + ": " + ex.getMessage(), ex);
        }
    }

    private static boolean hasIsotope(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            // A mass number above zero marks an explicit isotope; it decides whether AtomicMass
            // stays in the unique flavor.
            if (m.getAtom(i).getMassno() > 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAromaticBond(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            // Used to choose the default aromaticity when neither a nor -a is given.
            if (m.getBond(i).getType() == beldetia.struc.MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }
}
