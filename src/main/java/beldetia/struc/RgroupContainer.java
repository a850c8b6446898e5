package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * The R-group definitions of an R-group molecule: for each R-group its member graphs and an int
 * that holds the R-group id in the low 15 bits and the R-logic above them, plus the R-logic range
 * (occurrence) string.
 */
public class RgroupContainer implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Low 15 bits hold the R-group id, so ids run 0 to 32767; for example, the word 0x18003 has id
     * 3 and R-logic bits 0x18000.
     */
    static final int RG_ID_MASK = 0x7fff;

    /** Lists of member graphs, one list per R-group. */
    final List<List<MoleculeGraph>> rgroups = new ArrayList<>();
    /** R-group id | R-logic << 15 per R-group. */
    final List<Integer> rlogic = new ArrayList<>();
    /** R-logic ranges per R-group. */
    final List<String> rranges = new ArrayList<>();

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).size();
    }

    public MoleculeGraph getRgroupMember(int i, int j) {
        return rgroups.get(i).get(j);
    }

    public int getRgroupId(int i) {
        return rlogic.get(i) & RG_ID_MASK;
    }

    public int findRgroupIndex(int rgid) {
        for (int i = 0; i < rlogic.size(); i++) {
            if (getRgroupId(i) == rgid) {
                return i;
            }
        }
        // Returns -1 when no R-group has the id; if ids repeat, the first index wins.
        return -1;
    }

    /**
     * The R-logic word: bits 0-14 the R-group id, bit 15 and bits 16-30 the R-group of the
     * "if ... then" condition, the sign bit rest H (as MolPainter and the MRV import use it).
     */
    public int getRlogic(int i) {
        return rlogic.get(i);
    }

    public void setRlogic(int i, int logic) {
        // The stored id bits are always kept, and only the bits of logic above bit 14 are taken,
        // so setting the R-logic can never change the id.
        rlogic.set(i, getRgroupId(i) | (logic & ~RG_ID_MASK));
    }

    public String getRlogicRange(int i) {
        return rranges.get(i);
    }

    public void setRlogicRange(int i, String r) {
        rranges.set(i, r);
    }

    /** Adds a member to the R-group with the id (created if needed); returns the R-group index. */
    public int addRgroup(int rgid, MoleculeGraph member) {
        int i = findRgroupIndex(rgid);
        if (i < 0) {
            i = rgroups.size();
            rgroups.add(new ArrayList<>());
            // A new R-group starts with no R-logic bits and the range ">0"; an id above 32767
            // loses its high bits, so 32769 is stored as 1.
            rlogic.add(rgid & RG_ID_MASK);
            rranges.add(">0");
        }
        rgroups.get(i).add(member);
        return i;
    }

    /** Removes a member; an R-group without members is removed too. */
    public void removeRgroupMember(int i, int j) {
        rgroups.get(i).remove(j);
        if (rgroups.get(i).isEmpty()) {
            // Removing the R-group shifts every later R-group index down by one, so indices held
            // by callers go stale.
            removeRgroup(i);
        }
    }

    public void removeRgroup(int i) {
        rgroups.remove(i);
        rlogic.remove(i);
        rranges.remove(i);
    }

    /** Encoded member id of the member containing the atom: index << 32 | member, -1 if none. */
    public long getRgroupMemberID(MolAtom a) {
        for (int i = 0; i < rgroups.size(); i++) {
            List<MoleculeGraph> l = rgroups.get(i);
            for (int j = 0; j < l.size(); j++) {
                if (l.get(j).contains(a)) {
                    // The cast to long must come before the shift, because an int shifted by 32 is
                    // not moved at all; R-group 2, member 5 gives 0x200000005, which never clashes
                    // with -1.
                    return ((long) i << 32) | j;
                }
            }
        }
        return -1;
    }

    public static int getRgroupIndex(long id) {
        // Meant for ids made by getRgroupMemberID; -1 decodes to -1 in both parts.
        return id < 0 ? -1 : (int) (id >> 32);
    }

    public static int getRgroupMemberIndex(long id) {
        return id < 0 ? -1 : (int) id;
    }

    public int rgroupIndexOf(MolAtom a) {
        return getRgroupIndex(getRgroupMemberID(a));
    }

    public int rgroupIdOf(MolAtom a) {
        int i = rgroupIndexOf(a);
        return i < 0 ? -1 : getRgroupId(i);
    }

    public boolean contains(MolAtom a) {
        return getRgroupMemberID(a) >= 0;
    }

    public boolean contains(MolBond b) {
        for (List<MoleculeGraph> l : rgroups) {
            for (MoleculeGraph g : l) {
                if (g.contains(b)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A member of R-group rgid with atoms of the same parent graph as g's atoms, or null. */
    public MoleculeGraph findRgroupMemberFor(MoleculeGraph g, int rgid) {
        int i = findRgroupIndex(rgid);
        // The parent is read from g's first atom, so an empty g can never match.
        if (i < 0 || g.getAtomCount() == 0) {
            return null;
        }
        MoleculeGraph p = g.getAtom(0).getParent();
        for (MoleculeGraph m : rgroups.get(i)) {
            // Only the first atom's parent is compared; members without atoms are skipped.
            if (m.getAtomCount() > 0 && m.getAtom(0).getParent() == p) {
                return m;
            }
        }
        return null;
    }

    /** Removes the atom from the members; emptied members are removed. */
    public void removeAtom(MolAtom a, int flags, RgMoleculeGraphIface owner) {
        // Walks both lists backwards so that removing member j, or the whole R-group i, does not
        // shift entries still to be visited.
        for (int i = rgroups.size() - 1; i >= 0; i--) {
            List<MoleculeGraph> l = rgroups.get(i);
            for (int j = l.size() - 1; j >= 0; j--) {
                MoleculeGraph m = l.get(j);
                if (m.contains(a)) {
                    m.removeAtom(a, flags);
                    if (m.isEmpty()) {
                        // The id is read before the removal because removeRgroupMember may drop
                        // R-group i and shift the indices.
                        int rgid = getRgroupId(i);
                        removeRgroupMember(i, j);
                        owner.cleanupRemovedRgroupMember(m, rgid);
                        if (i >= rgroups.size()) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public void removeBond(MolBond b, int flags) {
        for (List<MoleculeGraph> l : rgroups) {
            for (MoleculeGraph m : l) {
                if (m.contains(b)) {
                    m.removeBond(b, flags);
                }
            }
        }
    }

    public void removeAllBonds() {
        for (List<MoleculeGraph> l : rgroups) {
            for (MoleculeGraph m : l) {
                m.removeAllBonds();
            }
        }
    }

    public void removeAll() {
        for (List<MoleculeGraph> l : rgroups) {
            for (MoleculeGraph m : l) {
                m.removeAll();
            }
        }
        // Members are emptied first; only then are the three parallel lists dropped together.
        clear();
    }

    public void clear() {
        rgroups.clear();
        rlogic.clear();
        rranges.clear();
    }

    public void transform(CTransform3D t, boolean incg) {
        for (List<MoleculeGraph> l : rgroups) {
            for (MoleculeGraph m : l) {
                m.transform(t, incg);
            }
        }
    }
}
