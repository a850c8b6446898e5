package beldetia.calculations.clean;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;

import javax.vecmath.Point2d;
import java.util.HashSet;
import java.util.Set;

/**
 * 2D cleaning. The layout is made by the CDK StructureDiagramGenerator; fixed atoms (and atoms
 * mapped onto a template) keep their coordinates. Returns 0 on success, 1 on failure.
 */
public class Clean2D {

    /** Bond length of the 2D layout. */
    static final double BOND_LENGTH = 1.54;

    public int clean(MoleculeGraph mg, String opts) {
        return layout(mg, null);
    }

    public int clean(MoleculeGraph mg, String opts, int[] fixed) {
        return layout(mg, fixed);
    }

    public int clean(Molecule m, String opts, Molecule[] template) {
        return layout(m, null);
    }

    /**
     * Atom aamap[i] of mg is placed where atom i of the template is (aamap[i] < 0: not mapped),
     * the rest is laid out around them.
     */
    public int clean(MoleculeGraph mg, String opts, MoleculeGraph template, int[] aamap) {
        if (template == null || aamap == null) {
            return layout(mg, null);
        }
        int n = 0;
        int[] fixed = new int[mg.getAtomCount()];
        boolean[] seen = new boolean[mg.getAtomCount()];
        for (int i = 0; i < aamap.length && i < template.getAtomCount(); i++) {
            int j = aamap[i];
            if (j >= 0 && j < mg.getAtomCount() && !seen[j]) {
                seen[j] = true;
                MolAtom t = template.getAtom(i);
                mg.getAtom(j).setXYZ(t.getX(), t.getY(), 0);
                fixed[n++] = j;
            }
        }
        int[] f = new int[n];
        System.arraycopy(fixed, 0, f, 0, n);
        return layout(mg, f);
    }

    /** The cis/trans stereo of the double bonds (from flags in 0D, else coordinates) as CDK stereo. */
    private static void keepCisTrans(MoleculeGraph mg, IAtomContainer ac) {
        for (int i = 0; i < mg.getBondCount(); i++) {
            MolBond b = mg.getBond(i);
            MolAtom a1 = b.getCTAtom1(), a4 = b.getCTAtom4();
            int ct = mg.getStereo2(b, a1, a4) & (MolBond.CIS | MolBond.TRANS | MolBond.CTUNSPEC);
            if (ct != MolBond.CIS && ct != MolBond.TRANS) {
                continue;
            }
            IBond l1 = ac.getBond(ac.getAtom(mg.indexOf(a1)), ac.getAtom(mg.indexOf(b.getAtom1())));
            IBond l4 = ac.getBond(ac.getAtom(mg.indexOf(b.getAtom2())), ac.getAtom(mg.indexOf(a4)));
            if (l1 != null && l4 != null) {
                ac.addStereoElement(new DoubleBondStereochemistry(ac.getBond(i), new IBond[] {l1, l4},
                        ct == MolBond.CIS ? IDoubleBondStereochemistry.Conformation.TOGETHER
                                : IDoubleBondStereochemistry.Conformation.OPPOSITE));
            }
        }
    }

    private int layout(MoleculeGraph mg, int[] fixed) {
        if (mg == null) {
            return 1;
        }
        if (mg.getAtomCount() == 0) {
            return 0;
        }
        try {
            IAtomContainer ac = CdkConvert.toCdk(mg);
            keepCisTrans(mg, ac);
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            // the generator lays out with bond length 1.5; coordinates are scaled to and from it
            double f = BOND_LENGTH / 1.5;
            if (fixed != null && fixed.length > 0) {
                Set<IAtom> afix = new HashSet<IAtom>();
                for (int idx : fixed) {
                    IAtom a = ac.getAtom(idx);
                    a.setPoint2d(new Point2d(a.getPoint2d().x / f, a.getPoint2d().y / f));
                    afix.add(a);
                }
                Set<IBond> bfix = new HashSet<IBond>();
                for (IBond b : ac.bonds()) {
                    if (afix.contains(b.getBegin()) && afix.contains(b.getEnd())) {
                        bfix.add(b);
                    }
                }
                sdg.setMolecule(ac, false, afix, bfix);
                sdg.generateCoordinates();
            } else {
                for (IAtom a : ac.atoms()) {
                    a.setPoint2d(null);
                }
                sdg.generateCoordinates(ac);
            }
            for (IAtom a : ac.atoms()) {
                Point2d p = a.getPoint2d();
                a.setPoint2d(p == null ? new Point2d(0, 0) : new Point2d(p.x * f, p.y * f));
            }
            CdkConvert.copy2D(ac, mg);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
