/*
 * Keeps, for one atom, the answers to ring-membership queries keyed by a ligand-atom-ligand tuple,
 * together with the parent walks that back each answer. A walk lists atom indexes from the
 * farthest parent toward the atom and ends in the atom itself, so walks are compared by their
 * endings through isSubsetOf. addParentWalks extends and stores walks and recomputes the answer
 * after each batch. mergeParentWalks then prunes redundant walks. The four-argument
 * getRingMembership resolves an AMBIGUOUS answer against a walk supplied by the caller.
 */
package beldetia.util;

import beldetia.common.util.IntVector;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of ringmembership for a single atom. during a single classification, this is shared between all queries on the same atom.
 */
class RingMembershipRecord {
    /**
     * Parallel lists: one tuple index addresses the same entry in tuples, ringMemberships,
     * ringParentWalks and nonringParentWalks, so entries are only ever appended or replaced in all
     * four together.
     */
    private List<int[]> tuples = null;
    private List<RingMembership> ringMemberships = null;
    private List<List<IntVector>> ringParentWalks = null;
    private List<List<IntVector>> nonringParentWalks = null;

    RingMembershipRecord() {
        this.tuples = new ArrayList();
        this.ringMemberships = new ArrayList();
        this.ringParentWalks = new ArrayList();
        this.nonringParentWalks = new ArrayList();
    }

    /**
     * Returns null when the tuple has never been recorded, which the classifier uses as its "not
     * yet calculated" signal.
     */
    RingMembership getRingMembership(int l1, int a, int l2) {
        int tupleIndex = getTupleIndex(l1, a, l2);
        if (tupleIndex != -1) {
            return this.ringMemberships.get(tupleIndex);
        } else {
            return null;
        }
    }

    private int getTupleIndex(int l1, int a, int l2) {
        for (int tupleIndex = 0; tupleIndex < this.tuples.size(); tupleIndex++) {
            int[] tuple = this.tuples.get(tupleIndex);
            if (tuple[1] != a) {
                continue;
            }

            // The ligand order is ignored, so a query (3, a, -1) finds a stored tuple {-1, a, 3}.
            if ((l1 == tuple[0] || l1 == tuple[2]) && (l2 == tuple[0] || l2 == tuple[2])) {
                return tupleIndex;
            }
        }
        return -1;
    }

    void setRingMembership(int l1, int a, int l2, RingMembership ringMembership) {
        // Returning early keeps the walks already gathered when the same answer is set again. It
        // also means setting null on an unrecorded tuple creates nothing, because the lookup
        // already yields null.
        if (getRingMembership(l1, a, l2) == ringMembership) {
            return;
        }

        int tupleIndex = getTupleIndex(l1, a, l2);

        if (tupleIndex == -1) {
            this.tuples.add(new int[]{l1, a, l2});
            this.ringMemberships.add(ringMembership);
            this.ringParentWalks.add(new ArrayList<IntVector>());
            this.nonringParentWalks.add(new ArrayList<IntVector>());
            tupleIndex = this.tuples.size() - 1;

        } else {
            // Overwriting an answer discards both walk lists, so walks from an earlier answer
            // never mix with the new one.
            ringMemberships.set(tupleIndex, ringMembership);
            this.ringParentWalks.set(tupleIndex, new ArrayList<IntVector>());
            this.nonringParentWalks.set(tupleIndex, new ArrayList<IntVector>());
        }

        // AMBIGUOUS leaves both walk lists empty, to be filled later by addParentWalks.
        if (ringMembership == RingMembership.AMBIGUOUS || ringMembership == null) {
            return;
        }
        
        List<List<IntVector>> pathListToSet = ringMembership == RingMembership.IN_RING ? ringParentWalks : nonringParentWalks;

        List<IntVector> pathsToSet = new ArrayList<>();
        // A definite answer is backed by the one-element walk [a], which is a suffix of every walk
        // that reaches this atom.
        pathsToSet.add(new IntVector(new int[]{a}));
        pathListToSet.set(tupleIndex, pathsToSet);
    }

    public List<IntVector> getRingParentWalks(int l1, int a, int l2) {
        int tupleIndex = getTupleIndex(l1, a, l2);
        if (tupleIndex == -1) {
            return new ArrayList<IntVector>();
        }

        return this.ringParentWalks.get(tupleIndex);
    }

    public List<IntVector> getNonRingParentWalks(int l1, int a, int l2) {
        int tupleIndex = getTupleIndex(l1, a, l2);
        if (tupleIndex == -1) {
            return new ArrayList<IntVector>();
        }
        return this.nonringParentWalks.get(tupleIndex);
    }

    public void addParentWalks(int l1, int a, int l2, List<IntVector> parentWalks, IntVector walkTillParent, boolean ringWalk) {
        int tupleIndex = getTupleIndex(l1, a, l2);
        if (tupleIndex == -1) {
            // initialize tuple
            setRingMembership(l1, a, l2, RingMembership.AMBIGUOUS);
            // A newly created tuple is always appended, so it sits at the last index.
            tupleIndex = this.tuples.size() - 1;
        }

        List<IntVector> parentWalksToExtend = ringWalk ? this.ringParentWalks.get(tupleIndex) : this.nonringParentWalks.get(tupleIndex);
        for (IntVector parentWalk : parentWalks) {
            // The stored walk is cloned before it is extended, so the parent's record is left
            // unchanged. Example: parent walk [7,12], walkTillParent [15], a = 3 gives
            // [7,12,15,3].
            IntVector parentWalkToAdd = (IntVector) parentWalk.clone();
            // first add the parent walk we needed to reach the parent layer
            parentWalkToAdd.addAll(walkTillParent);
            // in order to have the parent walk from the atom
            parentWalkToAdd.add(a);
            parentWalksToExtend.add(parentWalkToAdd);
        }
        // The answer is recomputed after every addition, so it stays AMBIGUOUS while both kinds of
        // walk are present.
        setRingMembershipAccordingToParentWalks(l1, a, l2);
    }

    public void mergeParentWalks(int l1, int a, int l2) {
        int tupleIndex = getTupleIndex(l1, a, l2);

        if (tupleIndex == -1) {
            return;
        }

        // remove multiples
        mergeParentWalkList(ringParentWalks.get(tupleIndex));
        mergeParentWalkList(nonringParentWalks.get(tupleIndex));

        // remove nonring walks that are covered by a ring walk
        List<IntVector> ringWalkList = ringParentWalks.get(tupleIndex);
        List<IntVector> nonringWalkList = nonringParentWalks.get(tupleIndex);
        // A nonring walk that ends with a ring walk is dropped, so the ring result wins. Example:
        // ring [12,3] removes nonring [7,12,3].
        for (IntVector ringWalk : ringWalkList) {
            for (int nonringInd = nonringWalkList.size() - 1; nonringInd >= 0; nonringInd--) {
                IntVector nonringWalk = nonringWalkList.get(nonringInd);
                if (isSubsetOf(ringWalk, nonringWalk)) {
                    nonringWalkList.remove(nonringInd);
                }
            }
        }

        // When only one kind of walk is left, the answer no longer depends on the walk taken, so
        // the list collapses to [a].
        if (ringWalkList.size() == 0 && nonringWalkList.size() > 0) {
            nonringWalkList.clear();
            nonringWalkList.add(new IntVector(new int[]{a}));
        }
        if (nonringWalkList.size() == 0 && ringWalkList.size() > 0) {
            ringWalkList.clear();
            ringWalkList.add(new IntVector(new int[]{a}));
        }

        setRingMembershipAccordingToParentWalks(l1, a, l2);
    }

    /**
     * Both lists empty, or both non-empty, gives AMBIGUOUS.
     */
    private void setRingMembershipAccordingToParentWalks(int l1, int a, int l2) {
        int tupleIndex = getTupleIndex(l1, a, l2);

        if (tupleIndex == -1) {
            return;
        }

        List<IntVector> ringWalkList = ringParentWalks.get(tupleIndex);
        List<IntVector> nonringWalkList = nonringParentWalks.get(tupleIndex);

        // if only ring walks are there, then it is in ring
        if (nonringWalkList.size() == 0 && ringWalkList.size() != 0) {
            ringMemberships.set(tupleIndex, RingMembership.IN_RING);
        } else if (nonringWalkList.size() != 0 && ringWalkList.size() == 0) {
            ringMemberships.set(tupleIndex, RingMembership.NOT_RING);
        } else{
            ringMemberships.set(tupleIndex, RingMembership.AMBIGUOUS);
        }
    }

    /**
     * Keeps only the shortest walk of each suffix chain. Of two equal walks, the one with the
     * higher index is removed. Iterating from the end keeps the indexes still to be visited valid
     * after a removal.
     */
    private void mergeParentWalkList(List<IntVector> list) {
        for (int outerInd = list.size() - 1; outerInd >= 0; outerInd--) {
            IntVector outerWalk = list.get(outerInd);
            for (int innerInd = list.size() - 1; innerInd > outerInd; innerInd--) {
                IntVector innerWalk = list.get(innerInd);
                // The longer walk is redundant, because any walk that ends with it also ends with
                // the shorter one.
                if (isSubsetOf(outerWalk, innerWalk)) {
                    list.remove(innerInd);
                } else if (isSubsetOf(innerWalk, outerWalk)) {
                    list.remove(outerInd);
                    break;
                }

            }
        }
    }

    /**
     * Returns true if the first walk is the ending part of the second walk
     */
    static boolean isSubsetOf(IntVector subsetCandidate, IntVector secondWalk) {
        int firstLength = subsetCandidate.size();
        int secondLength = secondWalk.size();

        // An empty candidate passes this check and the loop below, so it counts as a suffix of
        // every walk.
        if (firstLength > secondLength) {
            return false;
        }

        // indices are compared from the end
        for (int offSetFromTheBack = 1; offSetFromTheBack <= firstLength; offSetFromTheBack++) {
            if (subsetCandidate.get(firstLength - offSetFromTheBack) != secondWalk.get(secondLength - offSetFromTheBack)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects the tuple to be recorded already; the lookup below uses its index directly.
     */
    public RingMembership getRingMembership(int l1, int a, int l2, int[] graphWalkToAtom) {
        int tupleIndex = getTupleIndex(l1, a, l2);

        IntVector inputGraphWalk = new IntVector(graphWalkToAtom);

        List<IntVector> ringWalks = this.ringParentWalks.get(tupleIndex);
        List<IntVector> nonringWalks = this.nonringParentWalks.get(tupleIndex);
        // A stored walk that forms the ending of the given walk decides the answer. Ring walks are
        // checked first, so they take precedence.
        for (IntVector ringWalk : ringWalks) {
            if (isSubsetOf(ringWalk, inputGraphWalk)) {
                return RingMembership.IN_RING;
            }
        }
        for (IntVector nonringWalk : nonringWalks) {
            if (isSubsetOf(nonringWalk, inputGraphWalk)) {
                return RingMembership.NOT_RING;
            }
        }
        
        // Otherwise the given walk may be only a tail of stored walks. Example: ring [7,12,3] and
        // nonring [9,12,3] with input [12,3] match both, which gives AMBIGUOUS.
        boolean ringWalkFound = false;
        boolean nonringWalkFound = false;
        for (IntVector ringWalk : ringWalks) {
            if (isSubsetOf(inputGraphWalk, ringWalk)) {
                ringWalkFound = true;
            }
        }
        for (IntVector nonringWalk : nonringWalks) {
            if (isSubsetOf(inputGraphWalk, nonringWalk)) {
                nonringWalkFound = true;
            }
        }
        if (ringWalkFound && nonringWalkFound) {
            return RingMembership.AMBIGUOUS;
        } else if (ringWalkFound && !nonringWalkFound){
            return RingMembership.IN_RING;
        } else if (!ringWalkFound && nonringWalkFound) {
            return RingMembership.NOT_RING;
        }
        // No stored walk relates to the given walk in either direction.
        return null;
    }
}
