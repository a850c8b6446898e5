package beldetia.marvin.modelling.edit;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Reflection of the atoms of a structure: in a plane, through an atom, or through the
 * structure's center. In 2D (all z zero) a point reflection is done in the plane through the
 * center perpendicular to the x axis, so that it gives the mirror image.
 */
public class Mirror {

    /** Reflects in the plane of three atoms (two atoms: the plane through them perpendicular to xy). */
    public static void mirror(MoleculeGraph mg, MolAtom[] plane) {
        DPoint3 p0 = plane[0].getLocation();
        DPoint3 p1 = plane[1].getLocation();
        // a is the vector from the first to the second atom.
        double ax = p1.x - p0.x, ay = p1.y - p0.y, az = p1.z - p0.z;
        double nx, ny, nz;
        // With three atoms the normal is the cross product of the two edge vectors. A null third
        // atom falls back to the two atom case.
        if (plane.length > 2 && plane[2] != null) {
            DPoint3 p2 = plane[2].getLocation();
            double bx = p2.x - p0.x, by = p2.y - p0.y, bz = p2.z - p0.z;
            nx = ay * bz - az * by;
            ny = az * bx - ax * bz;
            nz = ax * by - ay * bx;
        } else {
            // (-ay, ax, 0) is a turned by 90 degrees in the xy plane, so the plane holds both
            // atoms and the z direction.
            nx = -ay;
            ny = ax;
            nz = 0;
        }
        reflect(mg, p0, nx, ny, nz);
    }

    /** Point reflection through the atom (inversion center). */
    public static void mirror(MoleculeGraph mg, MolAtom center) {
        invert(mg, center.getLocation());
    }

    /** Reflection through the center of the structure. */
    public static void mirror(MoleculeGraph mg) {
        invert(mg, mg.calcCenter());
    }

    private static void invert(MoleculeGraph mg, DPoint3 c) {
        // The structure counts as 2D only if every z is exactly zero. An empty structure also
        // counts as 2D.
        boolean flat = true;
        for (int i = 0; i < mg.getAtomCount(); i++) {
            flat &= mg.getAtom(i).getZ() == 0;
        }
        if (flat) {
            // This reflects in the plane x = c.x. An atom at c.x + 1 goes to c.x - 1, and y is
            // unchanged.
            reflect(mg, c, 1, 0, 0);
            return;
        }
        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);
            a.setXYZ(2 * c.x - a.getX(), 2 * c.y - a.getY(), 2 * c.z - a.getZ());
        }
    }

    /** Reflects in the plane through p with normal n. */
    private static void reflect(MoleculeGraph mg, DPoint3 p, double nx, double ny, double nz) {
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero normal, from coinciding atoms or three atoms on a line, leaves the atoms
        // unchanged.
        if (len == 0) {
            return;
        }
        nx /= len;
        ny /= len;
        nz /= len;
        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);
            // d is the signed distance from the plane, so atoms on the plane stay put. Example:
            // normal (1, 0, 0) through x = 2, atom at x = 5: d = 3, new x = -1.
            double d = (a.getX() - p.x) * nx + (a.getY() - p.y) * ny + (a.getZ() - p.z) * nz;
            a.setXYZ(a.getX() - 2 * d * nx, a.getY() - 2 * d * ny, a.getZ() - 2 * d * nz);
        }
    }
}
