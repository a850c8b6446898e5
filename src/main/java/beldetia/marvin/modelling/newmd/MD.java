// Stand-in for the molecular dynamics structure source (random staggered torsion conformers).
package beldetia.marvin.modelling.newmd;

import beldetia.calculations.clean.Cleaner;
import beldetia.marvin.alignment.DihedralRotator;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Random;

/**
 * Stand-in for the molecular dynamics structure source: from a 3D model of the molecule (3D
 * clean if needed), each structure is made by turning every rotatable bond (acyclic single bond
 * between non-terminal heavy atoms) by a random multiple of 30 degrees. No structures when the
 * 3D model cannot be made.
 */
public class MD implements StructureStream {

    private final Molecule start;
    private final Random random;
    private final int[][] torsions;
    private int remaining;
    private Canceller canceller = null;

    public MD(MDSettings settings, Molecule mol) {
        random = new Random(settings.getSeed());
        // Works on a copy, so the caller's molecule is never changed or cleaned.
        Molecule m = mol == null ? null : mol.cloneMolecule();
        // A molecule that is not 3D is cleaned to 3D. If cleaning fails, start is null and the
        // stream is empty.
        if (m != null && m.getDim() != 3 && !Cleaner.clean(m, 3, null)) {
            m = null;
        }
        start = m;
        remaining = m == null ? 0 : settings.getStructureCount();
        ArrayList<int[]> list = new ArrayList<int[]>();
        if (m != null) {
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                // Only acyclic single bonds are used. Each torsion is stored as atom indexes {a,
                // atom1, atom2, d}.
                if (b.getType() != 1 || m.isRingBond(i)) {
                    continue;
                }
                int a = otherHeavy(m, b.getAtom1(), b.getAtom2());
                int d = otherHeavy(m, b.getAtom2(), b.getAtom1());
                // Both ends need a further heavy neighbour, so bonds to terminal or hydrogen-only
                // atoms are skipped.
                if (a >= 0 && d >= 0) {
                    list.add(new int[] {a, m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2()), d});
                }
            }
        }
        torsions = list.toArray(new int[list.size()][]);
    }

    /** A heavy neighbour of x other than y, or -1. */
    private static int otherHeavy(Molecule m, MolAtom x, MolAtom y) {
        for (int k = 0; k < x.getBondCount(); k++) {
            MolAtom o = x.getBond(k).getOtherAtom(x);
            // The first matching neighbour wins. Hydrogen (atomic number 1) never defines a
            // torsion.
            if (o != y && o.getAtno() != 1) {
                return m.indexOf(o);
            }
        }
        return -1;
    }

    public Canceller getCanceller() {
        return canceller;
    }

    public void setCanceller(Canceller c) {
        canceller = c;
    }

    public boolean hasNext() {
        return remaining > 0 && (canceller == null || !canceller.isCancelled());
    }

    public Molecule next() {
        if (!hasNext()) {
            return null;
        }
        remaining--;
        // Each structure starts from the same 3D copy, so turns do not add up between calls.
        Molecule m = start.cloneMolecule();
        DihedralRotator r = new DihedralRotator(m);
        for (int[] t : torsions) {
            // Each torsion turns by 0, 120 or 240 degrees. The fixed seed repeats the sequence in
            // every run.
            r.rotateBy(Math.toRadians(120 * random.nextInt(3)), t[0], t[1], t[2], t[3]);
        }
        return m;
    }
}
