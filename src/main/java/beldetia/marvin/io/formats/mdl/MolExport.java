/*
 * Turns a molecule into MDL molfile, SDfile or Rxnfile text with the CDK writers. parseOption sets
 * the V2000/V3000 choice before convert runs. convert writes either a reaction through
 * writeReaction or a single structure. It then edits the written text: it inserts atom alias lines
 * before "M  END" and, for SDF, appends the property data fields and the record end.
 */
package beldetia.marvin.io.formats.mdl;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.CdkConverter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.io.StringWriter;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Writer;

/**
 * MDL molfile, SDfile (with the molecule properties as data fields) and Rxnfile export
 * through the CDK writers. Option V3 writes the V3000 form.
 */
public class MolExport extends MolExportModule {
    /**
     * True selects the V3000 writer and turns off alias-line insertion in convert; false, the
     * default or option V2, gives V2000.
     */
    private boolean v3;

    @Override
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        // The superclass sees the option after its sign; if it consumes characters (ii != i), its
        // position wins. "V3" or "V2" take two characters, e.g. "V3" at 0 returns 2; anything else
        // returns i to mean nothing was consumed.
        i = parseCharIfOptionSign(opts, i);
        int ii = super.parseOption(opts, i);
        if (ii != i) {
            return ii;
        }
        if (opts.startsWith("V3", i)) {
            v3 = true;
            return i + 2;
        }
        if (opts.startsWith("V2", i)) {
            v3 = false;
            return i + 2;
        }
        return i;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // A null format counts as "mol"; lowercasing makes the "rxn"/"sdf" suffix tests below
        // case-insensitive.
        String fmt = format == null ? "mol" : format.toLowerCase();
        // A non-reaction R-group molecule with a root is written through that root, but name and
        // properties still come from mol.
        Molecule m = mol instanceof RgMolecule && !(mol instanceof RxnMolecule) && ((RgMolecule) mol).getRoot() != null
                ? ((RgMolecule) mol).getRoot() : mol;
        StringWriter sw = new StringWriter();
        try {
            if (m instanceof RxnMolecule || fmt.endsWith("rxn")) {
                writeReaction(m, mol.getName(), sw);
            } else {
                m = CdkConverter.expanded(m);
                IAtomContainer ac = CdkConverter.toCdk(m);
                // the chiral flag is written for absolute stereo only
                for (IStereoElement<?, ?> se : ac.stereoElements()) {
                    // Without absolute stereo, each tetrahedral centre goes into racemic group 1.
                    if (!m.isAbsStereo() && se.getConfigClass() == IStereoElement.TH) {
                        se.setGroupInfo(IStereoElement.GRP_RAC1);
                    }
                }
                ac.setTitle(mol.getName() != null ? mol.getName() : "");
                if (v3) {
                    try (MDLV3000Writer w = new MDLV3000Writer(sw)) {
                        w.write(ac);
                    }
                } else {
                    try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                        w.write(ac);
                    }
                }
            }
        } catch (CDKException | IOException ex) {
            throw new MolExportException("Cannot write " + fmt + ": " + ex.getMessage(), ex);
        }
        StringBuilder sb = new StringBuilder(sw.toString());
        // Alias lines go before the first "M  END", only for V2000 non-reaction text. Atoms are
        // visited from the last down while inserting at the same offset, so lines end up in
        // ascending order: aliases on atoms 2 and 5 insert "A    5" first, then "A    2" in front
        // of it. Pseudo atoms are skipped.
        int end = sb.indexOf("M  END");
        for (int i = m.getAtomCount() - 1; !v3 && end >= 0 && !(m instanceof RxnMolecule) && i >= 0; i--) {
            if (!m.getAtom(i).isPseudo() && m.getAtom(i).getAliasstr() != null) {
                sb.insert(end, String.format("A  %3d\n%s\n", i + 1, m.getAtom(i).getAliasstr()));
            }
        }
        // Each property becomes a data field, with a null value written empty; "$$$$" then closes
        // the record.
        if (fmt.endsWith("sdf")) {
            MPropertyContainer props = mol.properties();
            for (String key : props.getKeys()) {
                String v = props.getString(key);
                sb.append(">  <").append(key).append(">\n").append(v != null ? v : "").append("\n\n");
            }
            sb.append("$$$$\n");
        }
        return sb.toString();
    }

    /**
     * Each reactant, agent and product is expanded and converted separately; a null name gives an
     * empty title.
     */
    private static void writeReaction(Molecule m, String name, StringWriter sw) throws CDKException, IOException {
        if (!(m instanceof RxnMolecule)) {
            throw new CDKException("not a reaction");
        }
        RxnMolecule rxn = (RxnMolecule) m;
        IReaction r = CdkConverter.BUILDER.newReaction();
        for (int i = 0; i < rxn.getReactantCount(); i++) {
            r.addReactant(CdkConverter.toCdk(CdkConverter.expanded(rxn.getReactant(i))));
        }
        for (int i = 0; i < rxn.getAgentCount(); i++) {
            r.addAgent(CdkConverter.toCdk(CdkConverter.expanded(rxn.getAgent(i))));
        }
        for (int i = 0; i < rxn.getProductCount(); i++) {
            r.addProduct(CdkConverter.toCdk(CdkConverter.expanded(rxn.getProduct(i))));
        }
        r.setProperty(CDKConstants.TITLE, name != null ? name : "");
        try (MDLRXNWriter w = new MDLRXNWriter(sw)) {
            w.write(r);
        }
    }
}
