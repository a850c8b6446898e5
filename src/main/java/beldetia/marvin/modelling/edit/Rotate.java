package beldetia.marvin.modelling.edit;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Rotation of the atoms of a structure about an axis.
 */
public class Rotate {

    /** Rotates the atoms of mg by phi (radians) about the axis from o to a (right hand rule). */
    public static void rotate(MoleculeGraph mg, DPoint3 o, DPoint3 a, double phi) {
        double ux = a.x - o.x, uy = a.y - o.y, uz = a.z - o.z;
        double len = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // An axis of zero length leaves the atoms unchanged.
        if (len == 0) {
            return;
        }
        ux /= len;
        uy /= len;
        uz /= len;
        double c = Math.cos(phi), s = Math.sin(phi);
        for (int i = 0; i < mg.getAtomCount(); i++) {
            MolAtom at = mg.getAtom(i);
            double px = at.getX() - o.x, py = at.getY() - o.y, pz = at.getZ() - o.z;
            double d = ux * px + uy * py + uz * pz;
            // Rodrigues' formula about the unit axis through o. Example: phi = pi/2 about z turns
            // (1, 0, 0), relative to o, into (0, 1, 0).
            at.setXYZ(px * c + (uy * pz - uz * py) * s + ux * d * (1 - c) + o.x,
                    py * c + (uz * px - ux * pz) * s + uy * d * (1 - c) + o.y,
                    pz * c + (ux * py - uy * px) * s + uz * d * (1 - c) + o.z);
        }
    }
}
