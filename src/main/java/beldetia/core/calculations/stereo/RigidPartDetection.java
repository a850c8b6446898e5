/*
 * Builds the rigid parts of a molecule, starting with one part per bond of type 2. Ring parts
 * follow, each kept as a BitSet of bond indices. CSSR rings are sorted into odd (3, 5, 7), four
 * and six membered collections. Four and six membered rings become parts themselves, and a new
 * ring sharing exactly one bond with an earlier ring of its group adds the fused pair as a part.
 * Chains of even rings capped at both ends by fused odd rings add further parts.
 */
package beldetia.core.calculations.stereo;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class RigidPartDetection {

    private RigidPartDetection() {}

    /**
     * Keeps rings as bond BitSets together with their union, gatheredRings, so overlap tests take
     * one BitSet operation; the union stays in step only if rings are added through addRing or
     * addRingCollection.
     */
    private static class RingCollection {

        private List<BitSet> rings;

        private BitSet gatheredRings;

        public RingCollection() {
            rings = new ArrayList<BitSet>();
            gatheredRings = new BitSet();
        }

        public void addRing(BitSet ring) {
            rings.add(ring);
            gatheredRings.or(ring);
        }

        public void addRingCollection(RingCollection ringCollection) {
            rings.addAll(ringCollection.rings);
            gatheredRings.or(ringCollection.gatheredRings);
        }

        public boolean hasCommonBond(BitSet ring) {
            return gatheredRings.intersects(ring);
        }

        public boolean hasCommonBond(RingCollection ringCollection) {
            return gatheredRings.intersects(ringCollection.gatheredRings);
        }

        public boolean hasBond(int bondIndex) {
            return gatheredRings.get(bondIndex);
        }

        public BitSet getCommonBonds(RingCollection ringCollection) {
            BitSet result = new BitSet(gatheredRings.size());
            result.or(gatheredRings);
            result.and(ringCollection.gatheredRings);
            return result;
        }

        /**
         * Returns the first ring containing the bond, or an empty BitSet when none does; callers
         * test isEmpty rather than null.
         */
        public BitSet getRingContainingBond(int bondIndex) {
            for (BitSet ring : rings) {
                if (ring.get(bondIndex)) {
                    return ring;
                }
            }
            return new BitSet();
        }

        /**
         * A ring counts as fused only when it shares exactly one bond with fusedToThisRing, which
         * also excludes fusedToThisRing itself, since it shares all its bonds with itself.
         */
        public BitSet getFusedRing(BitSet fusedToThisRing, int bondIndex) {
            for (BitSet ring : rings) {
                if (ring.get(bondIndex) && hasExactlyOneCommonBond(ring, fusedToThisRing)) {
                    return ring;
                }
            }
            return new BitSet();
        }

        /**
         * Each result is the symmetric difference of two rings sharing exactly one bond, the
         * outline of the fused pair: two six rings give 6 + 6 − 2 = 10 bonds.
         */
        public List<BitSet> getFusedRingPairs(BitSet ring) {
            List<BitSet> result = new ArrayList<BitSet>();
            for (BitSet otherRing : rings) {
                if (hasExactlyOneCommonBond(ring, otherRing)) {
                    BitSet ringUnion = new BitSet(ring.size());
                    ringUnion.or(otherRing);
                    ringUnion.xor(ring);
                    result.add(ringUnion);
                }
            }
            return result;
        }

        private boolean hasExactlyOneCommonBond(BitSet ring, BitSet otherRing) {
            BitSet intersection = new BitSet(ring.size());
            intersection.or(otherRing);
            intersection.and(ring);
            return intersection.cardinality() == 1;
        }
    }

    public static RigidPart[] detectRigidParts(MoleculeGraph molecule) {
        //1) find double bonds
        IntVector doubleBonds = findDoubleBonds(molecule);

        //2) collect odd and 4 and 6 membered rings
        int[][] cssr = molecule.getCSSR();
        List<BitSet> ringRigidParts = new ArrayList<BitSet>();
        RingCollection oddMemberedRings = new RingCollection();
        RingCollection fourMemberedRings = new RingCollection();
        RingCollection sixMemberedRings = new RingCollection();

        BitSet ringBitSet = null;
        for (int i = 0; i < cssr.length; i++) {
            int[] ring = cssr[i];
            // Sizes of eight or more match no case and are skipped.
            switch (ring.length) {
                case 1:
                case 2:
                    throw new RuntimeException("Error in CSSR result: 1 or 2 membered ring found.");
                case 3:
                case 5:
                case 7:
                    ringBitSet = generateRingBitSet(ring, molecule);
                    // Odd rings are never parts on their own; they contribute only through fused
                    // pairs and odd-even-odd chains.
                    checkRing(ringBitSet, oddMemberedRings, ringRigidParts);
                    break;
                case 4:
                    ringBitSet = generateRingBitSet(ring, molecule);
                    checkRing(ringBitSet, fourMemberedRings, ringRigidParts);
                    // The ring is added after checkRing, so its fused pairs with earlier rings
                    // come before it in the list.
                    ringRigidParts.add(ringBitSet);
                    break;
                case 6:
                    ringBitSet = generateRingBitSet(ring, molecule);
                    checkRing(ringBitSet, sixMemberedRings, ringRigidParts);
                    ringRigidParts.add(ringBitSet);
                    break;
            }
        }

        //3) find Odd-Even-Odd chains
        if (oddMemberedRings.hasCommonBond(fourMemberedRings) || oddMemberedRings.hasCommonBond(sixMemberedRings)) {
            // The four-membered collection is extended in place with the six-membered rings; it is
            // not read again afterwards.
            RingCollection evenMemberedRings = fourMemberedRings;
            evenMemberedRings.addRingCollection(sixMemberedRings);
            ringRigidParts.addAll(findOddEvenOddChains(oddMemberedRings, evenMemberedRings, molecule));
        }

        //4) Return the rigid parts
        int rigidPartCount = doubleBonds.size() + ringRigidParts.size();
        RigidPart[] rigidParts = new RigidPart[rigidPartCount];
        for (int i = 0; i < doubleBonds.size(); i++) {
            rigidParts[i] = new DoubleBondRigidPart(doubleBonds.get(i), molecule);
        }
        for (int i = 0; i < ringRigidParts.size(); i++) {
            rigidParts[doubleBonds.size() + i] = new RingRigidPart(ringRigidParts.get(i), molecule);
        }
        return rigidParts;
    }

    private static IntVector findDoubleBonds(MoleculeGraph molecule) {
        IntVector doubleBonds = new IntVector();
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            if (bond.getType() == 2) {
                doubleBonds.add(molecule.indexOf(bond));
            }
        }
        return doubleBonds;
    }

    /**
     * Pairs are taken only against rings already in the collection, before this ring joins it, so
     * each fused pair is produced once, when its later ring arrives.
     */
    private static void checkRing(BitSet ring, RingCollection rings, List<BitSet> rigidParts) {
        if (rings.hasCommonBond(ring)) {
            rigidParts.addAll(rings.getFusedRingPairs(ring));
        }
        rings.addRing(ring);
    }

    /**
     * Sets the bond between every pair of ring atoms; the assertion expects one bond per member,
     * so no bond may join non-consecutive members.
     */
    private static BitSet generateRingBitSet(int[] ring, MoleculeGraph molecule) {
        BitSet toReturn = new BitSet(molecule.getBondCount());
        for (int i = 0; i < ring.length; i++) {
            MolAtom a1 = molecule.getAtom(ring[i]);
            for (int j = i + 1; j < ring.length; j++) {
                MolAtom a2 = molecule.getAtom(ring[j]);
                MolBond bond = a1.getBondTo(a2);
                if (bond != null) {
                    toReturn.set(molecule.indexOf(bond));
                }
            }
        }
        assert toReturn.cardinality() == ring.length;

        return toReturn;
    }

    /**
     * From each bond shared by an odd and an even ring, walks across opposite bonds through fused
     * even rings until a second fused odd ring is met; the part is the XOR of the visited even
     * rings and both odd rings, so a five, six, five row gives 5 + 6 + 5 − 4 = 12 bonds.
     */
    private static List<BitSet> findOddEvenOddChains(RingCollection oddMemberedRings, RingCollection evenMemberedRings, MoleculeGraph molecule) {
        BitSet oddEvenCommonBonds = oddMemberedRings.getCommonBonds(evenMemberedRings);
        BitSet firstEvenRing = null;
        List<BitSet> rigidParts = new ArrayList<BitSet>();

        for (int bond = oddEvenCommonBonds.nextSetBit(0); bond >= 0; bond = oddEvenCommonBonds.nextSetBit(bond + 1)) {

            BitSet rigidPart = new BitSet(molecule.getBondCount());
            BitSet checkedBonds = new BitSet(molecule.getBondCount());
            firstEvenRing = evenMemberedRings.getRingContainingBond(bond);
            BitSet chainRing = firstEvenRing;
            int chainBond = bond;

            // If no odd ring shares exactly this bond with the starting even ring, the loop body
            // never runs for this bond.
            BitSet oddRing1 = oddMemberedRings.getFusedRing(firstEvenRing, bond);
            boolean chainEnd = oddRing1.isEmpty();
            while (!chainEnd) {
                rigidPart.xor(chainRing);
                checkedBonds.set(chainBond);
                int oppositeBond = getOppositeBond(chainRing, chainBond, molecule);
                if (checkedBonds.get(oppositeBond)) {
                    //the chain of even rings has closed on itself
                    chainEnd = true;
                } else if (oddMemberedRings.hasBond(oppositeBond)) {
                    BitSet oddRing2 = oddMemberedRings.getFusedRing(chainRing, oppositeBond);
                    if (!oddRing2.isEmpty()) {
                        rigidPart.xor(oddRing1);
                        rigidPart.xor(oddRing2);
                        // BitSet equality compares contents, so a chain found again from its other
                        // end is not added twice.
                        if (!rigidParts.contains(rigidPart)) {
                            rigidParts.add(rigidPart);
                        }

                        chainEnd = true;
                    }
                }
                if (!chainEnd) {
                    chainBond = oppositeBond;
                    // The next even ring must share exactly the opposite bond with the current
                    // one.
                    chainRing = evenMemberedRings.getFusedRing(chainRing, chainBond);
                    if (chainRing.isEmpty()) {
                        //no further even ring fused at this bond
                        chainEnd = true;
                    }
                }
            }
        }
        return rigidParts;
    }

    /**
     * @return bond that belongs to the ring and is opposite to bond
     */
    private static int getOppositeBond(BitSet ring, int bond, MoleculeGraph molecule) {
        if (ring.cardinality() % 2 == 1) {
            throw new IllegalArgumentException("Size of the ring must be even.");
        } else {
            // Walks half the ring size from atom1 of bond: in ring A-B-C-D-E-F starting at bond
            // A-B it steps A to F, F to E, E to D and returns D-E.
            int stepCount = ring.cardinality() / 2;
            MolBond previousMolBond = molecule.getBond(bond);
            MolAtom actAtom = previousMolBond.getAtom1();
            for (int i = 0; i < stepCount; i++) {
                for (int j = 0; j < actAtom.getBondCount(); j++) {
                    MolBond actMolBond = actAtom.getBond(j);
                    // In a simple ring each atom has two bonds in the BitSet, so skipping the
                    // previous bond leaves one way forward.
                    if (actMolBond != previousMolBond && ring.get(molecule.indexOf(actMolBond))) {
                        actAtom = actMolBond.getOtherAtom(actAtom);
                        previousMolBond = actMolBond;
                        break;
                    }
                }
            }
            return molecule.indexOf(previousMolBond);
        }
    }
}
