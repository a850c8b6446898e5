package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayDeque;

/**
 * Rotates the part of a 3D molecule on one side of a bond about the bond axis.
 */
public class DihedralRotator {

    private final Molecule mol;

    public DihedralRotator(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Rotates the atoms reached from atom c without crossing the bond b-c (the side of d) by
     * angle (radians) about the axis b to c, which changes the dihedral a-b-c-d by angle.
     * Does nothing for a ring bond.
     */
    public void rotateBy(double angle, int a, int b, int c, int d) {
        int n = mol.getAtomCount();
        boolean[] side = new boolean[n];
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        // Breadth-first search from c; the only crossing from c to b that is allowed is the direct
        // bond.
        side[c] = true;
        queue.add(c);
        while (!queue.isEmpty()) {
            MolAtom at = mol.getAtom(queue.poll());
            for (int k = 0; k < at.getBondCount(); k++) {
                MolBond bond = at.getBond(k);
                int o = mol.indexOf(bond.getOtherAtom(at));
                // Only the b-c bond itself is skipped, and only when leaving c.
                if (o == b && mol.indexOf(at) == c) {
                    continue;
                }
                // Reaching b by any other path means b-c is a ring bond, so no atom is moved.
                if (o == b) {
                    return;
                }
                if (!side[o]) {
                    side[o] = true;
                    queue.add(o);
                }
            }
        }
        MolAtom ab = mol.getAtom(b);
        MolAtom ac = mol.getAtom(c);
        double ox = ac.getX(), oy = ac.getY(), oz = ac.getZ();
        double ux = ox - ab.getX(), uy = oy - ab.getY(), uz = oz - ab.getZ();
        // If b and c share a position, len is 0 and every moved coordinate becomes NaN.
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= len;
        uy /= len;
        uz /= len;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (int i = 0; i < n; i++) {
            // c lies on the axis and stays put; atoms on b's side are not marked and do not move.
            if (!side[i] || i == c) {
                continue;
            }
            MolAtom at = mol.getAtom(i);
            double px = at.getX() - ox, py = at.getY() - oy, pz = at.getZ() - oz;
            double dot = ux * px + uy * py + uz * pz;
            // Rodrigues rotation
            double rx = px * cos + (uy * pz - uz * py) * sin + ux * dot * (1 - cos);
            double ry = py * cos + (uz * px - ux * pz) * sin + uy * dot * (1 - cos);
            double rz = pz * cos + (ux * py - uy * px) * sin + uz * dot * (1 - cos);
            at.setXYZ(rx + ox, ry + oy, rz + oz);
        }
    }
}
