// Stand-in for the Markush enumeration engine (R-group member combinations).
package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Stand-in for the Markush engine: the library of an R-group query is the set of structures in
 * which each R atom of the root (each occurrence independently) is replaced by one member of its
 * R-group, joined at the member's attachment point(s). Atom indexes, when given, restrict the
 * expansion to those R atoms. Nested R-groups and homology groups are not expanded.
 */
class MarkushLibrary {

    private final Molecule root;
    private final ArrayList<MolAtom> rAtoms = new ArrayList<MolAtom>();
    private final ArrayList<Molecule[]> choices = new ArrayList<Molecule[]>();

    MarkushLibrary(Molecule mol, int[] indexes) {
        // A molecule that is not an R-group query has no choices. Its count is 1, and build gives
        // a copy with an empty code.
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            root = rg.getRoot();
            for (int i = 0; i < root.getAtomCount(); i++) {
                MolAtom a = root.getAtom(i);
                if (a.getAtno() != MolAtom.RGROUP || !selected(rg, a, indexes)) {
                    continue;
                }
                int k = rg.findRgroupIndex(a.getRgroup());
                // R atoms with no matching group, or a group without members, stay unreplaced and
                // are not counted.
                if (k < 0 || rg.getRgroupMemberCount(k) == 0) {
                    continue;
                }
                Molecule[] members = new Molecule[rg.getRgroupMemberCount(k)];
                for (int j = 0; j < members.length; j++) {
                    members[j] = rg.getRgroupMember(k, j);
                }
                rAtoms.add(a);
                choices.add(members);
            }
        } else {
            root = mol;
        }
    }

    /**
     * Indexes refer to atoms of rg, and null selects all R atoms.
     */
    private static boolean selected(RgMolecule rg, MolAtom a, int[] indexes) {
        if (indexes == null) {
            return true;
        }
        int idx = rg.indexOf(a);
        for (int i : indexes) {
            if (i == idx) {
                return true;
            }
        }
        return false;
    }

    /**
     * The product of member counts. For example, R1 with 3 members used twice plus R2 with 4
     * members gives 3*3*4 = 36. An empty list gives 1.
     */
    BigInteger count() {
        BigInteger n = BigInteger.ONE;
        for (Molecule[] c : choices) {
            n = n.multiply(BigInteger.valueOf(c.length));
        }
        return n;
    }

    int size() {
        return choices.size();
    }

    int choiceCount(int position) {
        return choices.get(position).length;
    }

    /** The structure with member choice[p] at R atom p; "Markush code" tells the choices. */
    Molecule build(int[] choice) {
        Molecule m = root.cloneMolecule();
        StringBuilder code = new StringBuilder();
        // R atoms are mapped into the clone before any change, because fusing and removing atoms
        // shifts indexes.
        MolAtom[] rs = new MolAtom[rAtoms.size()];
        for (int p = 0; p < rs.length; p++) {
            rs[p] = m.getAtom(root.indexOf(rAtoms.get(p)));
        }
        for (int p = 0; p < rs.length; p++) {
            MolAtom r = rs[p];
            // The member is cloned so the R-group definition is left unchanged.
            Molecule member = choices.get(p)[choice[p]].cloneMolecule();
            // Attach atoms must be found before the attachment point atoms are removed, since they
            // are located through those atoms' bonds.
            MolAtom[] attach = attachAtoms(member);
            // Removing from the end keeps the lower indexes valid.
            for (int i = member.getAtomCount() - 1; i >= 0; i--) {
                if (member.getAtom(i).getAtno() == MolAtom.ATTACHMENT_POINT) {
                    member.removeAtom(i);
                }
            }
            // R's bonds are copied out before fusing and bonding change the molecule.
            MolBond[] bonds = new MolBond[r.getBondCount()];
            for (int k = 0; k < bonds.length; k++) {
                bonds[k] = r.getBond(k);
            }
            for (int i = 0; i < member.getAtomCount(); i++) {
                // Attachment bits are cleared after attachAtoms has read them, so the built
                // structure carries no attachment markers.
                member.getAtom(i).setAttach(0);
            }
            m.fuse(member);
            for (int k = 0; k < bonds.length; k++) {
                MolAtom n = bonds[k].getOtherAtom(r);
                // Bond k goes to attach atom k, and all bonds beyond the last attach atom go to
                // it. For example, three bonds and two attach atoms give first, second, second.
                MolBond nb = new MolBond(n, attach[Math.min(k, attach.length - 1)]);
                nb.setType(bonds[k].getType());
                m.add(nb);
            }
            // R is removed only after its bonds have been copied to the member.
            m.removeAtom(r);
            if (code.length() > 0) {
                code.append(' ');
            }
            // The choice is written 1-based, e.g. "R1:2 R2:1".
            code.append('R').append(rAtoms.get(p).getRgroup()).append(':').append(choice[p] + 1);
        }
        m.valenceCheck();
        m.setProperty("Markush code", code.toString());
        return m;
    }

    /**
     * Atoms with attachment point 1, then 2 (the first atom if none): the neighbours of the
     * attachment point atoms of those orders, or the atoms with those attachment bits.
     */
    private static MolAtom[] attachAtoms(Molecule member) {
        MolAtom first = null, second = null;
        for (int i = 0; i < member.getAtomCount(); i++) {
            MolAtom ap = member.getAtom(i);
            // Attachment point atoms without bonds are skipped. Order 2 fills second, any other
            // order fills first, and the first atom found for each order is kept.
            if (ap.getAtno() == MolAtom.ATTACHMENT_POINT && ap.getBondCount() > 0) {
                MolAtom n = ap.getBond(0).getOtherAtom(ap);
                if (ap.getRgroupAttachmentPointOrder() == 2) {
                    second = second == null ? n : second;
                } else {
                    first = first == null ? n : first;
                }
            }
        }
        // Attachment bits are used only for an order no attachment point atom supplied.
        for (int i = 0; i < member.getAtomCount(); i++) {
            int at = member.getAtom(i).getAttach();
            if ((at & 1) != 0 && first == null) {
                first = member.getAtom(i);
            }
            if ((at & 2) != 0 && second == null) {
                second = member.getAtom(i);
            }
        }
        if (first == null) {
            first = member.getAtom(0);
        }
        return second == null ? new MolAtom[] {first} : new MolAtom[] {first, second};
    }
}
