package beldetia.util;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.homology.StaticRgMoleculeUtil;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.List;

/**
 * This RingClassifier determines ring membership of arbitrary bonds or atoms on RgMolecules or Molecules. A plain Molecule is
 * treated as the root of a new RgMolecule. The usage is similar to Marvin's BondClassifier: call the classify method on the
 * molecule, then call isRingAtom(atomIndex) or isRingBond(i1, i2) to get ring membership of the specified atom or bond.
 * <br><br>
 * The following code calculates the ring membership of atom #0 of RgMolecule rgm:
 * <pre>
 * {@code
 * RgMoleculeBondClassifier bc = new RgMoleculeBondClassifier();
 * bc.classify(rgm);
 * boolean ringMem = bc.isRingAtom(0);
 * }
 * </pre>
 * Results are cached internally per atom.
 */
public class RgMoleculeBondClassifier implements RingClassifier, RgMoleculeRingClassifier {

    /**
     * Set by classify; every query below reads this and the other fields, so classify must run
     * first or they fail on null.
     */
    private RgMolecule rgMol = null;
    private MoleculeGraph union = null;
    private BondClassifier unionClassifier = null;
    private BondClassifier bondClassifier = null;
    private StaticRgMoleculeUtil srgm = null;
    /**
     * Built lazily from union on first ligand lookup and dropped by classify, so it never outlives
     * the union it was taken from.
     */
    private int[][] ctab = null;

    /**
     * One record per union atom, indexed by union atom index; replaced wholesale on every
     * classify, so earlier results never leak into a new molecule.
     */
    private RingMembershipRecord[] ringMembershipRecords = null;

    @Override
    public void classify(MoleculeGraph graph) {
        // RgMolecule is a Molecule, so this accepts both plain molecules and RgMolecules.
        if (!(graph instanceof Molecule)) {
            throw new IllegalArgumentException("RgMoleculeBondClassifier accepts only Molecule objects.");
        }
        if (graph instanceof RgMolecule) {
            this.rgMol = (RgMolecule) graph;
        } else {
            this.rgMol = new RgMolecule();
            this.rgMol.setRoot((Molecule) graph);
        }
        // All atom indexes the queries take are indexes into this union graph.
        this.union = this.rgMol.getGraphUnion();
        // the connection table belongs to the previous union, if any
        this.ctab = null;
        this.ringMembershipRecords = new RingMembershipRecord[this.union.getAtomCount()];

        for (int i = 0; i < this.ringMembershipRecords.length; i++) {
            this.ringMembershipRecords[i] = new RingMembershipRecord();
        }

        this.bondClassifier = new BondClassifier();

        this.unionClassifier = new BondClassifier();
        // Classified once here and reused by every union ring check.
        this.unionClassifier.classify(this.union);

        this.srgm = new StaticRgMoleculeUtil(this.rgMol);

        return;
    }

    @Override
    public boolean isRingAtom(int i) {
        return getRingmembershipOfAtom(i) == RingMembership.IN_RING;
    }

    @Override
    public boolean isRingBond(int i, int j) {
        return getRingmembershipOfBond(i, j) == RingMembership.IN_RING;
    }

    /**
     * Ring membership of atom a, restricted to the bonds l1-a and a-l2 when those are
     * non-negative; -1 means no constraint on that side. Results are cached in the record of a.
     */
    private RingMembership getRingmembership(int l1, int a, int l2) {
        // A negative atom index arrives when a ligand lookup failed upstream.
        if (a < 0) {
            return RingMembership.NOT_RING;
        }
        
        // is already calculated?
        RingMembership rm = ringMembershipRecords[a].getRingMembership(l1, a, l2);
        if (rm != null) {
            return rm;
        }

        // the atom block and its definition
        MolAtom atom = this.union.getAtom(a);
        MoleculeGraph p = atom.getParent();
        if (!(p instanceof Molecule)) {
            return RingMembership.NOT_RING;
        }
        Molecule def = (Molecule) p;

        int bondAndAttach = MolImportUtil.countBondsAndAttachments(atom);
        // An atom with fewer than two bonds or attachments cannot close a ring; the one exception
        // is a single-bonded atom of number 138, which is let through to the parent walk.
        if (bondAndAttach < 2 && ! (bondAndAttach == 1 && atom.getAtno() == 138)) {
            ringMembershipRecords[a].setRingMembership(l1, a, l2, RingMembership.NOT_RING);
            return RingMembership.NOT_RING;
        }

        // is all ring bonds in union?
        if (areAllInRingInUnion(l1, a, l2)) {
            ringMembershipRecords[a].setRingMembership(l1, a, l2, RingMembership.IN_RING);
            return RingMembership.IN_RING;
        }

        // if there are parents to traverse through
        return getRingmembershipThroughParents(l1, a, l2, def);
    }

    /**
     * Resolves membership by climbing to the R-atoms whose definitions contain a, collecting ring
     * and nonring walks from each parent, then merging them into the record of a.
     */
    private RingMembership getRingmembershipThroughParents(int l1, int a, int l2, Molecule def) {
        // the attachments on the definition of the atom, on current layer
        MolAtom[] attachAtoms = MolImportUtil.getAttachments(def);


        // A definition that is a lone atom with no attachments inherits membership from its parent
        // R-atoms directly, unconstrained by ligands.
        if (def.getAtomCount() == 1 && attachAtoms.length == 0) {
            int[] parentRAtoms = getParentRAtoms(a);
            if (parentRAtoms.length == 0) {
                ringMembershipRecords[a].setRingMembership(l1, a, l2, RingMembership.NOT_RING);
                return RingMembership.NOT_RING;

            } else {
                for (int parentRAtomIndex: parentRAtoms) {
                    getParentsParentWalksAndAddIt(new int[]{-1,a,-1}, new int[]{-1, parentRAtomIndex, -1}, new IntVector());
                }
                ringMembershipRecords[a].mergeParentWalks(l1, a, l2);
                return ringMembershipRecords[a].getRingMembership(l1, a, l2);
            }
        }
        
        // the r-atoms containing the atom on parent layer, plus all the parents of R-atoms as well
        IntVector parentRAtoms = new IntVector(getParentRAtoms(a));
        // have to store along which parent walk we got to all R-atoms, for storing changes correctly in ringMembershipRecords
        ArrayList<IntVector> walkTillParent = initWalkTillParents(parentRAtoms); 

        // for each parent R-atom
        for (int parentIndex = 0; parentIndex < parentRAtoms.size(); parentIndex++) {
            int rAtomIndex = parentRAtoms.get(parentIndex);
            IntVector walkTillP = walkTillParent.get(parentIndex);
            MolAtom rAtom = this.union.getAtom(rAtomIndex);
            MoleculeGraph d = rAtom.getParent();
            if (! (d instanceof Molecule)) {
                continue;
            }
            // A single-atom definition gives no pair of attachments to test, so its parents are
            // expanded instead.
            if (d.getAtomCount() == 1) {
                addSingleDefinitionsParentsAndWalks(parentRAtoms, walkTillParent, parentIndex);
                continue;
            }
            Molecule rAtomDef = (Molecule) d;
            
            // for each pair of attachments, check if the atomblock is between them
            for (int i = 0; i < attachAtoms.length; i ++ ) {
                for (int j = 0; j < i ; j++) {
                    MolAtom att1 = attachAtoms[i];
                    MolAtom att2 = attachAtoms[j];
                    if (isAtomBetweenAttachments(att1, att2, l1, a, l2, def)) {

                        // the ligands of the R-atom belonging to the two attachment points
                        int ratomLigand1Ind = getLigandIndexByOrder(rAtomIndex, i + 1);
                        int ratomLigand2Ind = getLigandIndexByOrder(rAtomIndex, j + 1);
                        MolImportUtil.getLigandByOrder(rAtom, j + 1);

                        // skip if either ligand is missing
                        if (ratomLigand1Ind == -1 || ratomLigand2Ind == -1) {
                            continue;
                        }
                        // take over the parent walks of the R-atom with these ligands
                        getParentsParentWalksAndAddIt(new int[]{l1, a, l2}, new int[]{ratomLigand1Ind, rAtomIndex, ratomLigand2Ind},walkTillP);
                    }
                }
                
            }// we've gone through all attachments on current layer
        } // now calculate ringmembership 
        // No ring walk found through any parent: set NOT_RING, which also seeds a nonring walk of
        // [a] for the merge.
        if (ringMembershipRecords[a].getRingParentWalks(l1, a, l2).size() == 0) {
            ringMembershipRecords[a].setRingMembership(l1, a, l2, RingMembership.NOT_RING);
        }
        ringMembershipRecords[a].mergeParentWalks(l1, a, l2);
        return ringMembershipRecords[a].getRingMembership(l1, a, l2);
    }

    /**
     * Calculates the ring membership of the parent R-atom with its ligands, and adds its ring and nonring parent walks,
     * extended by the walk till the parent, to the record of the original atom.
     */
    private void getParentsParentWalksAndAddIt(int[] atomAndNeigh, int[] parentAndNeigh, IntVector walkTillP) {
        int l1 = atomAndNeigh[0];
        int l2 = atomAndNeigh[2];
        int a = atomAndNeigh[1];

        int ratomLigand1Ind = parentAndNeigh[0];
        int ratomLigand2Ind = parentAndNeigh[2];
        int rAtomIndex = parentAndNeigh[1];

        getRingmembership(ratomLigand1Ind, rAtomIndex, ratomLigand2Ind);
        List<IntVector> ringparentWalks = this.ringMembershipRecords[rAtomIndex].getRingParentWalks(ratomLigand1Ind,rAtomIndex,ratomLigand2Ind);
        List<IntVector> nonringparentWalks = this.ringMembershipRecords[rAtomIndex].getNonRingParentWalks(ratomLigand1Ind,rAtomIndex,ratomLigand2Ind);
        
        // add parent walks from them to the atom
        this.ringMembershipRecords[a].addParentWalks(l1,a,l2,ringparentWalks,walkTillP, true);
        this.ringMembershipRecords[a].addParentWalks(l1,a,l2,nonringparentWalks,walkTillP, false);

    }

    /**
     * Returns the union index of the neighbour whose ligand order on the given atom equals order,
     * or -1 if none matches.
     */
    private int getLigandIndexByOrder(int atomIndex, int order) {
        if (ctab == null) {
            ctab = this.union.getCtab();
        }

        int[] atomNeighBours = ctab[atomIndex];
        MolAtom atom = this.union.getAtom(atomIndex);
        for (int neighIndex : atomNeighBours) {
            if (atom.getLigandOrder(union.getAtom(neighIndex)) == order){
                return neighIndex;
            }
        }
        return -1;
    }

    /**
     * Appends the parents of a single-atom definition to parentRAtoms and gives each a walk equal
     * to the walk to the current R-atom plus that R-atom, keeping both lists index-aligned.
     */
    private void addSingleDefinitionsParentsAndWalks(IntVector parentRAtoms,
            ArrayList<IntVector> walkTillParent, int parentIndex) {
        int rAtomIndex = parentRAtoms.get(parentIndex);

        // add the parent r atoms of the singular definition to the r parent list.
        int[] grandParents = getParentRAtoms(rAtomIndex);
        parentRAtoms.addAll(new IntVector(grandParents));

        // have to store along which parent walk we got to all R-atoms, for storing changes correctly in ringMembershipRecords
        IntVector walk = new IntVector();
        // what is used as a parent walk here is the walk from original atom to the parent.
        // next, we have to add the current R-atoms that is pointing to the parent that we are expanding to parent walks
        walk.addAll(walkTillParent.get(parentIndex));
        walk.add(rAtomIndex);
        // add the walk to the grandparents accordingly
        for (int grandParent: grandParents) {
            // One entry per grandparent, in the same order they were appended, so
            // walkTillParent.get(k) matches parentRAtoms.get(k); all share the same walk object.
            walkTillParent.add(walk);
        }


    }

    /**
     * Starts every direct parent with an empty walk, aligned by index with parentRAtoms.
     */
    private ArrayList<IntVector> initWalkTillParents(IntVector parentRAtoms) {
        ArrayList<IntVector> walkTillParent = new ArrayList<>();
        for (int i = 0; i < parentRAtoms.size(); i++) {
            walkTillParent.add(new IntVector());
        }
        return walkTillParent;
    }

    /**
     * Returns the union indices of the parent R-atoms of the given union atom, or an empty array for a negative index.
     */
    public int[] getParentRAtoms(int atomInd) {
        if (atomInd < 0) {
            return new int[0];
        }
        return this.srgm.getParentIndexes(atomInd).toArray();
    }


    /**
     * True if a is one of the two attachments, or if a temporary bond between them puts a in a
     * ring in its definition, meaning a lies on a path between them.
     */
    private boolean isAtomBetweenAttachments(MolAtom att1, MolAtom att2, int l1, int a, int l2, Molecule def) {
        MolAtom atom = this.union.getAtom(a);
        if (atom == att1 || atom == att2) {
            return true;
        } else if ( att1 == att2 || (att1.isBoundTo(att2))) {
            return false;
        } else { // we have to add the bond between the two attachments and check whether each attachment is in ring with the atom
            // So just check the atom and the two attachments in the current definition if there is a walk between them that is in ring with l1 and l2 if specified
            MolBond attBond = new MolBond(att1,att2);
            def.add(attBond);
            boolean bound = this.areAllInRingInDef(def, l1, a, l2);
            // The temporary bond must be removed even here, since def is the live definition
            // shared with the union.
            def.removeBond(attBond);
            return bound;
        }
    }

    /**
     * Checks if a is a ring atom in the definition and the specified bonds (l1-a and a-l2) are ring bonds there
     */
    private boolean areAllInRingInDef(Molecule def, int l1, int a, int l2) {
        MolAtom atom = this.union.getAtom(a);
        // Reclassifies def on every call because def is modified before each check.
        this.bondClassifier.classify(def);
        int atomIndInDef = def.indexOf(atom);
        if (this.bondClassifier.isRingAtom(atomIndInDef)) {
            int[] ligandArray = new int[]{l1,l2};
            for (int l : ligandArray) {
                if (l >= 0) {
                    int ligandIndInDef = def.indexOf(this.union.getAtom(l));
                    if (!this.bondClassifier.isRingBond(atomIndInDef, ligandIndInDef)) {
                        return false;
                    }
                }
            }
            return true;

        } else {
            return false;
        }
    }

    /**
     * Checks if there is a cycle at a in the union graph that contains the specified bonds (l1-a and a-l2)
     */
    private boolean areAllInRingInUnion(int l1, int a, int l2) {
        // With no ligand given this is an atom query; with one, a single bond query.
        if (l1 == -1 && l2 == -1) {
            return unionClassifier.isRingAtom(a);
        } else if (l1 == -1) {
            return unionClassifier.isRingBond(a, l2);
        } else if (l2 == -1) {
            return unionClassifier.isRingBond(a,l1);
        }

        // if both atoms for this query reside on the union, just check if they are in ring.
        if (this.union.getAtom(a).getBondCount() < 4) {
            return unionClassifier.isRingBond(a,l2) && unionClassifier.isRingBond(a, l1);
        }

        // both bonds are ring bonds: check for a common ring of the three atoms in the atom's parent molecule
        if (unionClassifier.isRingBond(a,l2) && unionClassifier.isRingBond(a, l1)) {
            MolAtom atom = this.union.getAtom(a);
            MoleculeGraph parent = atom.getParent();
            if (parent == null) {
                return false;
            }
            int parentAInd = parent.indexOf(atom);
            int parentL1Ind = parent.indexOf(this.union.getAtom(l1));
            int parentL2Ind = parent.indexOf(this.union.getAtom(l2));
            // Only SSSR rings are tried, so a common ring not among them is not found.
            int[][] sssr = parent.getSSSR();
            for (int[] ring: sssr) {
                if (ArrayTools.contains(ring, parentL1Ind) && ArrayTools.contains(ring, parentAInd) && ArrayTools.contains(ring, parentL2Ind)) {
                    return true;
                }
            }
            return false;
            
        } else {
            return false;
        }

    }

    @Override
    public RingMembership getRingmembershipOfAtom(int i) {
        return getRingmembership(-1, i, -1);
    }

    @Override
    public RingMembership getRingmembershipOfAtom(int i, int[] graphWalkToAtom) {
        RingMembership rm = getRingmembershipOfAtom(i);
        if (rm != RingMembership.AMBIGUOUS) {
            return rm;
        }
        graphWalkToAtom = removeRepeatedIndexes(graphWalkToAtom);
        return ringMembershipRecords[i].getRingMembership(-1,i,-1, graphWalkToAtom);
    }


    @Override
    public RingMembership getRingmembershipOfBond(int i, int j) {
        MolAtom atom1 = this.union.getAtom(i);
        MolAtom atom2 = this.union.getAtom(j);
        MolBond bond = atom1.getBondTo(atom2);
        if (bond == null) {
            return null;
        }

        // Bonds are stored with the smaller index as centre and the larger as l1, so both argument
        // orders hit the same record.
        int smallerIndex = i < j ? i: j;
        int largerIndex = i < j ? j: i;

        return getRingmembership(largerIndex, smallerIndex, -1);
    }

    @Override
    public RingMembership getRingmembershipOfBond(int i, int j, int[] graphWalkToAtom) {
        RingMembership rm = getRingmembershipOfBond(i, j);
        if (rm != RingMembership.AMBIGUOUS) {
            return rm;
        }
        int smallerIndex = i < j ? i: j;
        int largerIndex = i < j ? j: i;

        graphWalkToAtom = removeRepeatedIndexes(graphWalkToAtom);
        if (graphWalkToAtom.length > 0) {
            // The caller's walk may end at either bond atom; it is renamed to the centre atom so
            // walk suffixes match the stored walks, which end in the centre.
            if (graphWalkToAtom[graphWalkToAtom.length - 1] == largerIndex) {
                graphWalkToAtom[graphWalkToAtom.length - 1] = smallerIndex;
            }
        }
        return ringMembershipRecords[smallerIndex].getRingMembership(largerIndex, smallerIndex, -1, graphWalkToAtom); 
    }

    /**
     * Collapses consecutive duplicates, e.g. [3,3,5,5,5,2] becomes [3,5,2]; non-adjacent repeats
     * stay.
     */
    private int[] removeRepeatedIndexes(int[] graphWalkToAtom) {
        if (graphWalkToAtom.length < 2) {
            return graphWalkToAtom;
        }
        IntVector graphWalk = new IntVector(graphWalkToAtom);
        for (int i = graphWalk.size() - 1; i >= 1; i--){
            if (graphWalk.get(i) == graphWalk.get(i - 1)) {
                graphWalk.remove(i);
            }

        }
        return graphWalk.toArray();
    }



}
