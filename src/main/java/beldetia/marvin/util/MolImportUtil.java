package beldetia.marvin.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the import modules: R-group attachment points and S-group tidying.
 * An R-group attachment point is an atom of number {@link MolAtom#ATTACHMENT_POINT} bonded
 * to the attaching atom, with its order in {@link MolAtom#getRgroupAttachmentPointOrder()};
 * the older form keeps order bits (1: first, 2: second) in {@link MolAtom#getAttach()}.
 */
public class MolImportUtil {
    /**
     * Distance of a new attachment point from its atom, in the same units as the atom coordinates.
     */
    private static final double AP_DISTANCE = 1.0;

    private MolImportUtil() {
    }

    /**
     * Adds an attachment point of the given order and bond type to the atom, placed next to it.
     * @return the attachment point atom
     */
    public static MolAtom addCleanedRgroupAttachmentPoint(MolAtom a, int order, int bondType) {
        MoleculeGraph g = a.getParent();
        DPoint3 p = a.getLocation();
        DPoint3 dir = new DPoint3(0, 0, 0);
        for (int i = 0; i < a.getBondCount(); i++) {
            DPoint3 q = a.getLigand(i).getLocation();
            // Sums the vectors from each ligand to the atom, so the new point faces away from the
            // neighbours. A single ligand at (-1,0) relative to the atom puts the point at (+1,0).
            dir.x += p.x - q.x;
            dir.y += p.y - q.y;
        }
        double len = Math.sqrt(dir.x * dir.x + dir.y * dir.y);
        // With no ligands, or ligands that cancel out, the angle comes from the order: 60 degrees
        // for order 1, 120 degrees for order 2.
        double angle = len > 1e-6 ? Math.atan2(dir.y, dir.x) : order * Math.PI / 3;
        MolAtom ap = new MolAtom(MolAtom.ATTACHMENT_POINT, p.x + AP_DISTANCE * Math.cos(angle),
                p.y + AP_DISTANCE * Math.sin(angle), p.z);
        ap.setRgroupAttachmentPointOrder(order);
        // Without a parent graph, the point is created and returned but neither added nor bonded.
        if (g != null) {
            g.add(ap);
            // Bond types <= 0 fall back to single.
            g.add(new MolBond(a, ap, bondType > 0 ? bondType : MolBond.SINGLE));
        }
        return ap;
    }

    /** Removes the attachment points of the atom (both forms). */
    public static void clearAttachments(MolAtom a) {
        a.setAttach(0);
        MoleculeGraph g = a.getParent();
        // Walks backwards so that removing a ligand leaves the indices still to visit in place.
        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolAtom l = a.getLigand(i);
            if (l.getAtno() == MolAtom.ATTACHMENT_POINT && g != null) {
                g.removeAtom(l);
            }
        }
    }

    /**
     * Converts the attachment order bits of the R-group member atoms to attachment point atoms.
     */
    public static void convertRgroupAttachments(Molecule mol) {
        if (!(mol instanceof RgMoleculeGraphIface)) {
            return;
        }
        RgMoleculeGraphIface rg = (RgMoleculeGraphIface) mol;
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                MoleculeGraph m = rg.getRgroupMemberG(i, j);
                MolAtom[] atoms = m.getAtomArray();
                for (MolAtom a : atoms) {
                    int bits = a.getAttach();
                    // Attachment point atoms themselves are not converted.
                    if (bits == 0 || a.getAtno() == MolAtom.ATTACHMENT_POINT) {
                        continue;
                    }
                    // Bits are cleared before the points are added, so countAttachments does not
                    // count them twice.
                    a.setAttach(0);
                    for (int order = 1; order <= 2; order++) {
                        if ((bits & order) != 0) {
                            addCleanedRgroupAttachmentPoint(a, order, MolBond.SINGLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the attachment order bits of atoms in S-groups: they become the attachment
     * atoms of their superatom groups (the attach atoms of the group).
     */
    public static void convertAttachments(MoleculeGraph g) {
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            Sgroup sg = a.getAttachParentSgroup();
            if (a.getAttach() != 0 && sg instanceof SuperatomSgroup) {
                SuperatomSgroup s = (SuperatomSgroup) sg;
                boolean known = false;
                for (MolAtom x : s.getAttachAtoms()) {
                    // Makes sure an atom is added as an attach atom only once.
                    known |= x == a;
                }
                if (!known) {
                    s.addAttachAtom(a);
                }
            }
        }
    }

    /** Copies the properties of src into dest (the same property objects). */
    public static void addProperties(MPropertyContainer dest, MPropertyContainer src) {
        for (String key : src.getKeys()) {
            dest.set(key, src.get(key));
        }
    }

    /** Number of attachments (attachment point atoms and order bits) in the molecule. */
    public static int countAttachments(Molecule mol) {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // An attachment point atom counts as 1; any other atom counts one per set order bit.
            n += a.getAtno() == MolAtom.ATTACHMENT_POINT ? 1 : Integer.bitCount(a.getAttach());
        }
        return n;
    }

    /** Bonds of the atom plus its attachment order bits. */
    public static int countBondsAndAttachments(MolAtom a) {
        return a.getBondCount() + Integer.bitCount(a.getAttach());
    }

    /**
     * The attaching atom of each attachment order: element k is the atom of order k+1, or null.
     */
    public static MolAtom[] getAttachments(Molecule mol) {
        List<MolAtom> l = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == MolAtom.ATTACHMENT_POINT) {
                // An attachment point without a bond is not reported.
                if (a.getBondCount() > 0) {
                    put(l, a.getRgroupAttachmentPointOrder(), a.getLigand(0));
                }
            } else {
                for (int order = 1; order <= 2; order++) {
                    if ((a.getAttach() & order) != 0) {
                        put(l, order, a);
                    }
                }
            }
        }
        // The array is as long as the highest order found; missing orders are null. A single
        // order-2 atom gives [null, atom]. When two atoms share an order, the later one wins.
        return l.toArray(new MolAtom[0]);
    }

    private static void put(List<MolAtom> l, int order, MolAtom a) {
        // Orders below 1 are ignored.
        if (order < 1) {
            return;
        }
        while (l.size() < order) {
            l.add(null);
        }
        l.set(order - 1, a);
    }

    /** Same as {@link #getAttachments(Molecule)}. */
    public static MolAtom[] getAtomsWithAttachments(Molecule mol) {
        return getAttachments(mol);
    }

    /** Number of attachment point atoms on the atom that no bond of the S-group uses yet. */
    public static int getFreeRgroupAttachmentCount(MolAtom a, SuperatomSgroup sg) {
        int n = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            // Attachment point atoms already in sg are treated as used.
            if (a.getLigand(i).getAtno() == MolAtom.ATTACHMENT_POINT && !sg.hasAtom(a.getLigand(i))) {
                n++;
            }
        }
        return n + Integer.bitCount(a.getAttach());
    }

    /** The ligand of an R atom belonging to the given attachment order, or null. */
    public static MolAtom getLigandByOrder(MolAtom ratom, int order) {
        MolAtom l = ratom.getLigandOrder(order);
        // Without an explicit ligand order, falls back to the bond at position order-1.
        if (l == null && order >= 1 && order <= ratom.getBondCount()) {
            l = ratom.getLigand(order - 1);
        }
        return l;
    }

    /**
     * Beilstein RD files give data S-groups without atoms for record level data; these are
     * kept on the molecule as properties instead.
     */
    public static void fixBeilsteinRDF(Molecule mol) {
        if (mol == null) {
            return;
        }
        // Walks backwards because matching S-groups are removed during the loop.
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sg = mol.getSgroup(i);
            if (sg.getType() == Sgroup.ST_DATA && sg.isEmpty()
                    && sg instanceof beldetia.struc.sgroup.DataSgroup) {
                beldetia.struc.sgroup.DataSgroup d = (beldetia.struc.sgroup.DataSgroup) sg;
                // Both the field name and the data must be present; otherwise the S-group stays.
                if (d.getFieldName() != null && d.getData() != null) {
                    mol.setProperty(d.getFieldName(), d.getData());
                    mol.removeSgroup(sg);
                }
            }
        }
    }

    /** Gives brackets to the bracketed S-groups that have none (coordinates needed). */
    public static void generateBrackets(Molecule mol) {
        // Dimension 0 means there are no coordinates to place brackets by.
        if (mol.getDim() == 0) {
            return;
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            int t = sg.getType();
            // Only groups with atoms and no brackets yet get them. Superatom, data and multicenter
            // groups never get brackets here.
            if (sg.getBracketCount() == 0 && !sg.isEmpty() && t != Sgroup.ST_SUPERATOM
                    && t != Sgroup.ST_DATA && t != Sgroup.ST_MULTICENTER) {
                CleanUtil.generateBracketCoords(sg, 1);
            }
        }
    }

    /** Moves the child S-groups of atomless S-groups to the parent of those S-groups. */
    public static void reparentEmptySgroups(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (!sg.isEmpty() || sg.getChildSgroupCount() == 0) {
                continue;
            }
            Sgroup parent = sg.getParentSgroup();
            // Walks backwards because removeChildSgroup shortens the child list.
            for (int k = sg.getChildSgroupCount() - 1; k >= 0; k--) {
                Sgroup c = sg.getChildSgroup(k);
                sg.removeChildSgroup(c);
                if (parent != null) {
                    parent.addChildSgroup(c);
                }
            }
        }
    }
}
