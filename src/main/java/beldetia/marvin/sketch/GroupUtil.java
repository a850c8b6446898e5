package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * Editing helpers for groups: multicenter (Markush) bonds, R-group attachment point order and
 * ligand order.
 */
public class GroupUtil {

    /** Atomic number of the central atom of a multicenter group. */
    private static final int MULTICENTER = 137;

    private GroupUtil() {
    }

    /**
     * Gives the multicenter group its central atom at the center of its atoms and the
     * position-variable (Markush) bond from it to a new atom, pointing away from the molecule.
     */
    public static void addMarkushBond(MulticenterSgroup sg) {
        MolAtom[] atoms = sg.getAtomArray();
        // An empty group gets neither a central atom nor a bond; the averages below would divide
        // by zero.
        if (atoms.length == 0) {
            return;
        }
        double x = 0, y = 0, z = 0;
        for (MolAtom a : atoms) {
            x += a.getX();
            y += a.getY();
            z += a.getZ();
        }
        MolAtom center = new MolAtom(MULTICENTER);
        center.setXYZ(x / atoms.length, y / atoms.length, z / atoms.length);
        Molecule p = sg.getParentMolecule();
        // The molecule center is taken before the central atom is added, so the new atom does not
        // pull it.
        DPoint3 m = p.calcCenter();
        // Only the x, y offset sets the direction; d is its length in the plane.
        double dx = center.getX() - m.x, dy = center.getY() - m.y, d = Math.hypot(dx, dy);
        p.add(center);
        sg.setCentralAtom(center);
        MolAtom end = new MolAtom(6);
        // The end atom sits 1.54 from the center along the unit offset; e.g. offset (3, 4) gives d
        // = 5 and end = center + (0.924, 1.232). Within 1e-3 of the molecule center there is no
        // direction, so +x is taken.
        end.setXYZ(center.getX() + (d > 1e-3 ? 1.54 * dx / d : 1.54), center.getY() + (d > 1e-3 ? 1.54 * dy / d : 0),
                center.getZ());
        p.add(end);
        p.add(new MolBond(center, end));
    }

    /**
     * Gives the atom the attachment point order; the atom that had that order gets the atom's
     * old order.
     */
    public static void changeAttachmentPointOrder(MolAtom atom, int order) {
        int old = atom.getRgroupAttachmentPointOrder();
        Molecule m = (Molecule) atom.getParent();
        // Any other atom that has the requested order takes this atom's old one, so unique orders
        // stay unique. Without a parent molecule only this atom changes.
        if (m != null) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a != atom && a.getRgroupAttachmentPointOrder() == order) {
                    a.setRgroupAttachmentPointOrder(old);
                }
            }
        }
        atom.setRgroupAttachmentPointOrder(order);
    }

    /**
     * Moves the ligand of atom a along bond b to position newPos of a's ligand order.
     */
    public static void changeLigandOrder(MolBond b, MolAtom a, int newPos) {
        a.setLigandOrder(newPos, b.getOtherAtom(a));
    }

    /**
     * The point length away from p in the direction from start to p turned by side * angle
     * (side is 1 or -1), as {x, y}.
     */
    public static float[] getNextDirection(DPoint3 start, DPoint3 p, double length, int side,
            double angle) {
        double dx = p.x - start.x;
        double dy = p.y - start.y;
        double d = Math.sqrt(dx * dx + dy * dy);
        // Start and p coincide, so there is no direction; the point goes length along +x.
        if (d == 0) {
            return new float[] {(float) (p.x + length), (float) p.y};
        }
        // E.g. direction 0, angle PI/3 and side -1 give phi = -PI/3.
        double phi = Math.atan2(dy, dx) + side * angle;
        return new float[] {(float) (p.x + length * Math.cos(phi)),
                            (float) (p.y + length * Math.sin(phi))};
    }
}
