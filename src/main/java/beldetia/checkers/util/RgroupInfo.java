/*
 * Gathers rgroup data from a molecule: for each group id, the atoms that refer to it, its member
 * molecules, and where each referring atom sits. collectRgroups scans the top-level atoms and
 * then, for an RgMolecule, each group definition and its members' atoms. Both scans share one
 * id-to-index map, so each id gets one entry. The static helpers turn atoms and members into
 * bond-type lists for comparison. getBondInfos sorts the first referring atom's bonds into
 * per-type LigandInfo buckets.
 */
package beldetia.checkers.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RgroupInfo {

    private final int id;
    private final List<MolAtom> atoms = new ArrayList<MolAtom>();
    private final List<Molecule> members = new ArrayList<Molecule>();
    /**
     * Parallel to atoms. An entry is -1 for a top-level atom; otherwise it is the result index
     * (not the id) of the group whose member holds the atom.
     */
    private final List<Integer> nests = new ArrayList<Integer>();
    /**
     * Starts true, and only setValid changes it.
     */
    private boolean valid = true;

    public RgroupInfo(int id) {
        this.id = id;
    }

    /**
     * Collects rgroup id and references. The returned list will have a hierarchy.
     * Returns null if no rgroup is found.
     */
    public static List<RgroupInfo> collectRgroups(Molecule mol) {
        List<RgroupInfo> result = new ArrayList<RgroupInfo>();
        // Maps rgroup id to its index in result, so repeated mentions of an id reuse one
        // RgroupInfo.
        Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            int rid = atom.getRgroup();
            // 134: rgroup atom
            if (atom.getAtno() == 134) {
                RgroupInfo group;
                if (ids.get(rid) == null) {
                    group = new RgroupInfo(rid);
                    result.add(group);
                    ids.put(rid, result.size() - 1);
                } else {
                    group = result.get(ids.get(rid));
                }
                group.getAtoms().add(atom);
                group.getNests().add(-1);
            }

        }
        if (mol instanceof RgMolecule) {
            RgMolecule rmol = (RgMolecule) mol;
            // Every definition is visited, so a group that no atom refers to still gets an entry,
            // with members but no atoms.
            for (int i = 0; i < rmol.getRgroupCount(); ++i) {
                int gid = rmol.getRgroupId(i);
                if (ids.get(gid) == null) {
                    result.add(new RgroupInfo(gid));
                    ids.put(gid, result.size() - 1);
                }
                RgroupInfo rgroup = result.get(ids.get(gid));
                for (int j = 0; j < rmol.getRgroupMemberCount(i); ++j) {
                    Molecule rmember = rmol.getRgroupMember(i, j);
                    rgroup.getMembers().add(rmember);
                    // Nesting is recorded here. Example: a top-level atom refers to R1, R1's
                    // member refers to R2, and R2 is defined second. The result is then R1 with
                    // nests [-1] and R2 with nests [0]. R2's members are added when the outer loop
                    // reaches it.
                    for (int k = 0; k < rmember.getAtomCount(); ++k) {
                        MolAtom atom = rmember.getAtom(k);
                        int rid = atom.getRgroup();
                        if (atom.getAtno() == 134) {
                            RgroupInfo group;
                            if (ids.get(rid) == null) {
                                group = new RgroupInfo(rid);
                                result.add(group);
                                ids.put(rid, result.size() - 1);
                            } else {
                                group = result.get(ids.get(rid));
                            }
                            group.getAtoms().add(atom);
                            group.getNests().add(ids.get(gid));
                        }

                    }
                }
            }
        }
        // An empty result becomes null, so callers must test for null.
        return result.isEmpty() ? null : result;
    }


    public static List<Integer> collectAttachments(MolAtom atom) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < atom.getBondCount(); ++i) {
            result.add(atom.getBond(i).getType());
        }
        return result;
    }


    /**
     * Uses only the first bond of each attachment point, in attachment order. Points without bonds
     * are skipped, so the list can be shorter than the number of points.
     */
    public static List<Integer> collectAttachments(Molecule member) {
        List<Integer> result = new ArrayList<Integer>();
        List<MolAtom> atoms = collectAttachmentAtoms(member);
        for (MolAtom atom : atoms) {
            if (atom.getBondCount() > 0) {
                result.add(atom.getBond(0).getType());
            }
        }
        return result;
    }


    public static List<MolAtom> collectAttachmentAtoms(Molecule member) {
        List<MolAtom> result = new ArrayList<MolAtom>();
        for (int i = 0; i < member.getAtomCount(); ++i) {
            // 138: rgroup attachment point atom
            if (member.getAtom(i).getAtno() == 138) {
                result.add(member.getAtom(i));
            }
        }
        // Sorts ascending by attachment order. The sort is stable, so equal orders keep atom index
        // order.
        Collections.sort(result, new Comparator<MolAtom>() {
            @Override
            public int compare(MolAtom atom1, MolAtom atom2) {
                return atom1.getRgroupAttachmentPointOrder() - atom2.getRgroupAttachmentPointOrder();
            }
        });
        return result;
    }


    /**
     * Compares length first, then the first differing value. Example: [1,2] vs [1,3] gives -1, and
     * [3] vs [1,1] gives -1 because the shorter list comes first.
     */
    public static int compare(List<Integer> list1, List<Integer> list2) {
        if (list1.size() != list2.size()) {
            return list1.size() - list2.size();
        }
        for (int i = 0; i < list1.size(); ++i) {
            if (!Objects.equals(list1.get(i), list2.get(i))) {
                return list1.get(i) - list2.get(i);
            }
        }
        return 0;
    }


    /**
     * Returns the live list, which collectRgroups fills through this getter.
     */
    public List<MolAtom> getAtoms() {
        return atoms;
    }


    public int getId() {
        return id;
    }


    public List<Molecule> getMembers() {
        return members;
    }


    public List<Integer> getNests() {
        return nests;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * The maximum bond count is 3. This method returns the order numbers of the ligands for each bond type. For example if we have
     * <ul><li>no single bond</li>
     * <li>one double bond</li>
     * <li>two triple bond</li></ul>
     * the result will be
     * <ul><li>[]</li>
     * <li>[1]</li>
     * <li>[2,3]</li></ul>
     * for order 1, 2 and 3 bond related ligands
     */
    public LigandInfo[] getBondInfos() {
        // Slot k collects ligands whose bond type is k+1. All three buckets stay empty when there
        // is no atom.
        LigandInfo[] result = new LigandInfo[3];
        for (int i = 0; i < 3; ++i) {
            result[i] = new LigandInfo();
        }
        if (getAtoms() == null || getAtoms().isEmpty()) {
            return result;
        }
        // Only the first referring atom is used. Example: bond types [1,4,2] give [[1],[3],[]],
        // since ligand numbers are 1-based bond positions and type 4 is skipped.
        MolAtom target = getAtoms().get(0);
        for (int i = 0; i < target.getBondCount(); ++i) {
            if (target.getBond(i).getType() > 0
                    && target.getBond(i).getType() <= 3) {
                result[target.getBond(i).getType() - 1].add(i + 1);
            }
        }
        return result;
    }


    public static class LigandInfo {
        private List<Integer> ligandOrders = new ArrayList<Integer>();

        public void add(int order) {
            ligandOrders.add(order);
        }

        /**
         * Removes by position, not by ligand number.
         */
        public void remove(int index) {
            ligandOrders.remove(index);
        }

        public int get(int index) {
            return ligandOrders.get(index);
        }

        public int size() {
            return ligandOrders.size();
        }

        /**
         * Removes only the first match; an absent value leaves the list unchanged.
         */
        public void removeValue(int value) {
            for (int i = 0; i < ligandOrders.size(); ++i) {
                if (ligandOrders.get(i) == value) {
                    ligandOrders.remove(i);
                    break;
                }
            }
        }

    }
}
