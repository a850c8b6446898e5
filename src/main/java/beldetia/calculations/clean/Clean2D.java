package beldetia.calculations.clean;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import org.openscience.cdk.exception.CDKException;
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

    /**
     * The atoms with the indices in fixed keep their coordinates.
     */
    public int clean(MoleculeGraph mg, String opts, int[] fixed) {
        return layout(mg, fixed);
    }

    /** The atoms matching the first template that matches (the largest first, as the sketcher sorts them) take its coordinates. */
    public int clean(Molecule m, String opts, Molecule[] template) {
        // The first template that matches wins, so their order decides. A null or empty array lays
        // out without a template.
        for (int i = 0; template != null && i < template.length; i++) {
            SubstructureSearch search = new SubstructureSearch();
            search.setQuery(template[i]);
            search.setTarget(m);
            // Null and empty templates are skipped.
            if (template[i] != null && template[i].getAtomCount() > 0 && search.findFirst()) {
                return clean(m, opts, template[i], search.getResult());
            }
        }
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
        // Entries beyond the template's atoms and target indices out of range are ignored. A
        // target atom is fixed only once: aamap {2, -1, 2} places atom 2 at template atom 0.
        for (int i = 0; i < aamap.length && i < template.getAtomCount(); i++) {
            int j = aamap[i];
            if (j >= 0 && j < mg.getAtomCount() && !seen[j]) {
                seen[j] = true;
                MolAtom t = template.getAtom(i);
                // Template points are written into mg before the layout. If the layout then fails,
                // they stay.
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
            // Only an exact CIS or TRANS is kept; unspecified values or values with more than one
            // bit set are skipped.
            int ct = mg.getStereo2(b, a1, a4) & (MolBond.CIS | MolBond.TRANS | MolBond.CTUNSPEC);
            if (ct != MolBond.CIS && ct != MolBond.TRANS) {
                continue;
            }
            IBond l1 = ac.getBond(ac.getAtom(mg.indexOf(a1)), ac.getAtom(mg.indexOf(b.getAtom1())));
            IBond l4 = ac.getBond(ac.getAtom(mg.indexOf(b.getAtom2())), ac.getAtom(mg.indexOf(a4)));
            if (l1 != null && l4 != null) {
                // Bond i of the container is bond i of mg, as laid down by toCdk.
                ac.addStereoElement(new DoubleBondStereochemistry(ac.getBond(i), new IBond[] {l1, l4},
                        ct == MolBond.CIS ? IDoubleBondStereochemistry.Conformation.TOGETHER
                                : IDoubleBondStereochemistry.Conformation.OPPOSITE));
            }
        }
    }

    /**
     * Lays out the structure and turns and moves it onto the fixed atoms, which keep their points
     * (the generator lays out around fixed atoms only when each is bonded to another one).
     */
    private static void layoutOnto(IAtomContainer ac, int[] fixed, Point2d[] p) throws CDKException {
        // With all points cleared, the generator lays out every atom from scratch.
        for (IAtom a : ac.atoms()) {
            a.setPoint2d(null);
        }
        new StructureDiagramGenerator().generateCoordinates(ac);
        // (cx, cy) is the centroid of the generated fixed atoms and (px, py) the centroid of their
        // target points.
        double cx = 0, cy = 0, px = 0, py = 0, sc = 0, ss = 0;
        for (int k = 0; k < fixed.length; k++) {
            cx += ac.getAtom(fixed[k]).getPoint2d().x / fixed.length;
            cy += ac.getAtom(fixed[k]).getPoint2d().y / fixed.length;
            px += p[k].x / fixed.length;
            py += p[k].y / fixed.length;
        }
        for (int k = 0; k < fixed.length; k++) {
            Point2d q = ac.getAtom(fixed[k]).getPoint2d();
            // Sums of dot and cross products of centred pairs. atan2(ss, sc) is the rotation that
            // best fits the layout onto the targets: a target turned 90 degrees gives sc 0 and ss
            // > 0, so w = 90 degrees.
            sc += (q.x - cx) * (p[k].x - px) + (q.y - cy) * (p[k].y - py);
            ss += (q.x - cx) * (p[k].y - py) - (q.y - cy) * (p[k].x - px);
        }
        // The fit only turns and moves the layout; it never mirrors or scales it.
        double w = Math.atan2(ss, sc), cos = Math.cos(w), sin = Math.sin(w);
        for (IAtom a : ac.atoms()) {
            double x = a.getPoint2d().x - cx, y = a.getPoint2d().y - cy;
            a.setPoint2d(new Point2d(px + cos * x - sin * y, py + sin * x + cos * y));
        }
        for (int k = 0; k < fixed.length; k++) {
            // Fixed atoms are then set exactly to their points, so any misfit is left at the fixed
            // atoms alone.
            ac.getAtom(fixed[k]).setPoint2d(p[k]);
        }
    }

    private int layout(MoleculeGraph mg, int[] fixed) {
        if (mg == null) {
            return 1;
        }
        // An empty graph counts as success and is left unchanged.
        if (mg.getAtomCount() == 0) {
            return 0;
        }
        try {
            // the wedges of a 2D structure give its parities at the new coordinates again
            int[] parity = null;
            for (int i = 0; i < mg.getAtomCount() && mg.getDim() == 2; i++) {
                int p = mg.getParity(i);
                if (p == 1 || p == 2) {
                    parity = parity == null ? new int[mg.getAtomCount()] : parity;
                    parity[i] = p;
                }
            }
            IAtomContainer ac = CdkConvert.toCdk(mg);
            // Cis/trans is added before the layout so the generator keeps each double bond's
            // geometry.
            keepCisTrans(mg, ac);
            StructureDiagramGenerator sdg = new StructureDiagramGenerator();
            // the generator lays out with bond length 1.5; coordinates are scaled to and from it
            double f = BOND_LENGTH / 1.5;
            if (fixed != null && fixed.length > 0) {
                Set<IAtom> afix = new HashSet<IAtom>();
                Point2d[] fixedp = new Point2d[fixed.length];
                for (int k = 0; k < fixed.length; k++) {
                    IAtom a = ac.getAtom(fixed[k]);
                    a.setPoint2d(fixedp[k] = new Point2d(a.getPoint2d().x / f, a.getPoint2d().y / f));
                    afix.add(a);
                }
                Set<IBond> bfix = new HashSet<IBond>();
                Set<IAtom> joined = new HashSet<IAtom>();
                for (IBond b : ac.bonds()) {
                    if (afix.contains(b.getBegin()) && afix.contains(b.getEnd())) {
                        bfix.add(b);
                        joined.add(b.getBegin());
                        joined.add(b.getEnd());
                    }
                }
                // The generator's fixed-atom mode is used only when every fixed atom is bonded to
                // another fixed atom; a lone fixed atom goes through layoutOnto.
                if (joined.containsAll(afix)) {
                    sdg.setMolecule(ac, false, afix, bfix);
                    sdg.generateCoordinates();
                } else {
                    layoutOnto(ac, fixed, fixedp);
                }
            } else {
                for (IAtom a : ac.atoms()) {
                    a.setPoint2d(null);
                }
                sdg.generateCoordinates(ac);
            }
            for (IAtom a : ac.atoms()) {
                Point2d p = a.getPoint2d();
                // Atoms the generator left without a point go to the origin; the others are scaled
                // back by f.
                a.setPoint2d(p == null ? new Point2d(0, 0) : new Point2d(p.x * f, p.y * f));
            }
            CdkConvert.copy2D(ac, mg);
            if (parity != null) {
                mg.setParity(parity, true);
            }
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }
}
