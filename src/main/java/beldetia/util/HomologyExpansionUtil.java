package beldetia.util;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;

/**
 * Utility class for expanding hit molecules with homology definitions.
 */
class HomologyExpansionUtil {

    private HomologyExpansionUtil() {
    }

    /**
     * Expands the <code>mol</code> molecule with homology definitions using the <code>hit</code>
     * array.
     * The homology nodes of <code>mol</code> are replaced by the corresponding query parts and
     * connected to the outer target atoms.
     * @param mol the target molecule
     * @param query the query molecule
     * @param hit the hit array
     * @return the modified <code>hit</code> array
     */
    static int[] expand(Molecule mol, Molecule query, int[] hit) {
        //processing the atoms from the end, where a replacement does not affect the indexes of the next atoms
        for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
            MolAtom hgAtom = mol.getAtom(i);
            if (HomologyConstants.isHandledHomology(hgAtom.getAliasstr())) {
                // Collects every hit position pointing at this homology atom; several query atoms,
                // and positions past the query atom count, can all map to it.
                int[] qHgInd = getAtomsMatchingOnHG(hit, i);
                if (qHgInd.length != 0) {
                    //qHgInd.length==0 means that the hg part was discarded by the
                    //variable node handling
                    ArrayList<MolAtom> targetOuterAtoms = new ArrayList<MolAtom>();
                    ArrayList<MolAtom> defBorderAtoms = new ArrayList<MolAtom>();
                    Molecule hgDef = getHomologyPart(query, mol, qHgInd, targetOuterAtoms, defBorderAtoms, hit);

                    addMissingAttachments(hgAtom, hgDef, targetOuterAtoms, defBorderAtoms);

                    // Fusing appends the definition atoms at the end of mol; updateHitIndexes
                    // relies on this order.
                    mol.fuse(hgDef);
                    //connect the definition to the outer target atoms
                    for (int l = 0; l < targetOuterAtoms.size(); ++l) {
                        // The new bond copies the type of the original bond between the homology
                        // atom and that outer atom, which is why this runs before the homology
                        // atom is removed.
                        MolBond bond = hgAtom.getBondTo(targetOuterAtoms.get(l));
                        mol.add(bond.cloneBond(targetOuterAtoms.get(l), defBorderAtoms.get(l)));
                    }

                    //the homology atom is removed along with its bonds
                    mol.removeAtom(hgAtom);

                    updateHitIndexes(hit, mol, throwOutGroupHitIndexes(qHgInd, query), i);
                }
            }
        }
        return hit;
    }

    /**
     * Completes the homology atoms missing attachment points. The attachment information has not
     * been saved before, so the description of the homology atom is used as an expression
     *
     * @param hgAtom          the homology atom
     * @param hgDef           the substructure definition of the homology atom
     * @param targetOuterAtoms the connections of the atom the search hold
     * @param defBorderAtoms   the corresponding atoms of the definition that has an attachment point
     */
    private static void addMissingAttachments(MolAtom hgAtom, Molecule hgDef, ArrayList<MolAtom> targetOuterAtoms, ArrayList<MolAtom> defBorderAtoms) {
        int fixAttachNum = defBorderAtoms.size();
        int neededAttachNum = hgAtom.getBondCount();
        // When the definition already has one border atom per bond of the homology atom, the
        // attachments are complete.
        if (fixAttachNum == neededAttachNum) {
            return;
        }
        /*
         Add all the attachment points to the definition, then read all and
         remove the fix ones from these atoms
         */
        for (int i = 0; i < fixAttachNum; ++i) {
            // Fixed border atoms receive attachment points 1..fixAttachNum first, so the random
            // points added next are numbered after them.
            defBorderAtoms.get(i).addRgroupAttachmentPoint(i + 1, 1);
        }
        HomologyConversionUtil.addRandomAttachmentPoints(hgDef, neededAttachNum, hgAtom.getAliasstr(), fixAttachNum);

        MolAtom[] attachAtoms = MolImportUtil.getAtomsWithAttachments(hgDef);
        defBorderAtoms.clear();
        for (MolAtom atom : attachAtoms) {
            if (atom != null) {
                defBorderAtoms.add(atom);
                MolImportUtil.clearAttachments(atom);
            }
        }

        //find unconnected atoms
        for (int i = targetOuterAtoms.size(), needed = defBorderAtoms.size(); i < needed; ++i) {
            boolean found = false;
            for (int j = 0, n = hgAtom.getBondCount(); j < n && !found; ++j) {
                MolAtom ligand = hgAtom.getLigand(j);
                if (!targetOuterAtoms.contains(ligand)) {
                    targetOuterAtoms.add(ligand);
                }
            }
        }

    }

    /**
     * Updates the indexes of the hitlist after removing and adding atoms to the mol.
     *
     * @param hit   the hit array
     * @param mol   the target
     * @param qHgInd the atoms matching on the homology atom
     * @param hgInd the index of the homology atom
     */
    private static void updateHitIndexes(int[] hit, Molecule mol, int[] qHgInd, int hgInd) {
        //removing the homology atom => indexes after it has to be decreased
        for (int i = 0; i < hit.length; ++i) {
            // Indices above the removed atom shift down by one; this applies to the whole array,
            // including later hit blocks.
            if (hit[i] > hgInd) {
                --hit[i];
            }
        }
        int targetAtNum = mol.getAtomCount();
        for (int i = 0; i < qHgInd.length; ++i) {
            // The definition atoms are the last ones in mol, in qHgInd order; for example, with 12
            // atoms and 3 matched query atoms, they get target indices 9, 10 and 11.
            hit[qHgInd[i]] = targetAtNum - qHgInd.length + i;
        }
    }

    /**
     * Gets the query part matching on a homology atom of the target.
     * <code>targetOuterAtoms</code> and
     * <code>defBorderAtoms</code> will contain the target atoms connected to the homology part and the
     * corresponding atoms belonging to the definition.
     *
     * @param query           the query
     * @param target          the target of the search
     * @param qHgInd          the atoms matching on the homology
     * @param targetOuterAtoms the outer atoms in the target
     * @param defBorderAtoms   the matching atoms in the definition
     * @param hit             the hit array
     * @return the definition part
     */
    private static Molecule getHomologyPart(Molecule query, Molecule target, int[] qHgInd, ArrayList<MolAtom> targetOuterAtoms, ArrayList<MolAtom> defBorderAtoms, int[] hit) {
        //collect definition
        Molecule res = new Molecule();

        // Positions at or past the query atom count are dropped, so only real query atoms are
        // copied.
        qHgInd = throwOutGroupHitIndexes(qHgInd, query);


        //for an RgMolecule the root structure is copied
        if (query instanceof RgMolecule) {
            RgMolecule rgq = (RgMolecule) query;
            // Only the root structure of an RgMolecule is copied, so the qHgInd indices are taken
            // to refer to root atoms.
            rgq.getRoot().clonecopy(qHgInd, res);
        } else {
            query.clonecopy(qHgInd, res);
        }

        //collect where to re-connect
        for (int i = 0; i < qHgInd.length; ++i) {
            MolAtom atom = query.getAtom(qHgInd[i]);
            for (int j = 0, n = atom.getBondCount(); j < n; ++j) {
                MolAtom other = atom.getLigand(j);
                int otherInd = query.indexOf(other);
                // Only bonds that leave the homology part and end at a matched query atom give a
                // reconnection point; res atom i corresponds to qHgInd[i] because of the copy
                // order.
                if (!ArrayTools.foundInArray(qHgInd, otherInd)) {
                    int othersHit = hit[otherInd];
                    if (othersHit >= 0) {
                        targetOuterAtoms.add(target.getAtom(othersHit));
                        defBorderAtoms.add(res.getAtom(i));
                    }
                }
            }
        }
        return res;
    }


    /**
     * Removes the non-atom indexes which are stored in <code>qHgInd</code>.
     *
     * @param qHgInd  the indices of the atoms matching on the homology.
     * @param query the query molecule
     * @return the indexes smaller than the query atom count
     */
    private static int[] throwOutGroupHitIndexes(int[] qHgInd, Molecule query) {
        int atomCount = query.getAtomCount();
        IntVector res = new IntVector();
        for (int elem : qHgInd) {
            if (elem < atomCount) {
                res.add(elem);
            }
        }
        return res.toArray();
    }

    /**
     * Gets the all indexes of <code>hgInd</code> in the <code>hit</code>.
     *
     * @param hit the hit array
     * @param hgInd the index of the homology atom
     * @return the indexes in the hit array matching on the homology
     */
    private static int[] getAtomsMatchingOnHG(int[] hit, int hgInd) {
        IntVector atomV = new IntVector();
        for (int i = 0; i < hit.length; ++i) {
            if (hit[i] == hgInd) {
                atomV.add(i);
            }
        }
        return atomV.toArray();
    }
}
