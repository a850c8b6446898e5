/*
 * Records which bridge of a bicyclic system a connection atom points towards. The bridges are kept
 * as atom arrays, and each atom's index is looked up live through its parent graph. "Higher"
 * bridge means the one containing the larger atom index. Because renumbering can change which
 * bridge is higher, the direction is stored against the fixed bridge1/bridge2 slots, and
 * getStereoValue re-derives the public higher/lower answer on every call. read must consume fields
 * in the same order write emits them.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class BicycloStereoDescriptor {

    /**
     * Internal codes 1 and 2 name the stored slots and are kept apart from the public values 4, 5
     * and 6.
     */
    private static final int TOWARDS_BRIDGE_1 = 1;
    private static final int TOWARDS_BRIDGE_2 = 2;

    /**
     * Only these three public values are accepted by the constructor and returned by
     * getStereoValue.
     */
    public static final int TOWARDS_HIGHER_BRIDGE = 4;
    public static final int TOWARDS_LOWER_BRIDGE = 5;
    public static final int TOWARDS_EITHER_BRIDGE = 6;

    // Stored relative to bridge1/bridge2, not to the currently higher/lower indexed bridge.
    private int innerStereo;
    private MolAtom connectionAtom;
    MolAtom[] bridge1;
    MolAtom[] bridge2;

    /**
     * Leaves every field unset so that read can fill them.
     */
    BicycloStereoDescriptor() {
    }

    public BicycloStereoDescriptor(MolAtom connectionAtom, int stereoValue, MolAtom[] bridge1, MolAtom[] bridge2) {
        this.connectionAtom = connectionAtom;
        // At construction, bridge1 becomes the bridge holding the larger atom index. That is why
        // TOWARDS_HIGHER_BRIDGE maps to TOWARDS_BRIDGE_1 below.
        this.bridge1 = getHigherIndexed(bridge1, bridge2);
        this.bridge2 = getLowerIndexed(bridge1, bridge2);
        switch (stereoValue) {
            case TOWARDS_HIGHER_BRIDGE:
                innerStereo = TOWARDS_BRIDGE_1;
                break;
            case TOWARDS_LOWER_BRIDGE:
                innerStereo = TOWARDS_BRIDGE_2;
                break;
            case TOWARDS_EITHER_BRIDGE:
                innerStereo = TOWARDS_EITHER_BRIDGE;
                break;
            default:
                // Any value other than 4, 5 or 6 is rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Invalid stereo");
        }
    }

    public MolAtom getConnectionAtom() {
        return connectionAtom;
    }

    public int getConnectionAtomIndex() {
        return connectionAtom.getParent().indexOf(connectionAtom);
    }

    public int getStereoValue() {
        if (innerStereo == TOWARDS_EITHER_BRIDGE) {
            return TOWARDS_EITHER_BRIDGE;
        }
        // Reference comparison works because getHighBridgeAtoms returns one of the two stored
        // arrays. For example, with bridge1 highest at 12, bridge2 at 8 and innerStereo
        // TOWARDS_BRIDGE_1, the result is TOWARDS_HIGHER_BRIDGE. If a renumbering then gives
        // bridge2 an atom at 15, the same state yields TOWARDS_LOWER_BRIDGE.
        if (bridge1 == getHighBridgeAtoms()) {
            if (innerStereo == TOWARDS_BRIDGE_1) {
                return TOWARDS_HIGHER_BRIDGE;
            } else {
                return TOWARDS_LOWER_BRIDGE;
            }
        } else {
            if (innerStereo == TOWARDS_BRIDGE_1) {
                return TOWARDS_LOWER_BRIDGE;
            } else {
                return TOWARDS_HIGHER_BRIDGE;
            }
        }
    }

    public MolAtom[] getHighBridgeAtoms() {
        return getHigherIndexed(bridge1, bridge2);
    }

    public MolAtom[] getLowBridgeAtoms() {
        return getLowerIndexed(bridge1, bridge2);
    }

    public int[] getHighBridgeAtomIndexes() {
        return getBridgeIndexes(getHighBridgeAtoms());
    }

    public int[] getLowBridgeAtomIndexes() {
        return getBridgeIndexes(getLowBridgeAtoms());
    }

    /**
     * If both bridges share the same highest index, this returns bridge2 and getLowerIndexed
     * returns bridge1.
     */
    private MolAtom[] getHigherIndexed(MolAtom[] bridge1, MolAtom[] bridge2) {
        int bridge1HighestIndex = getHighestIndexOfBridge(bridge1);
        int bridge2HighestIndex = getHighestIndexOfBridge(bridge2);
        return bridge1HighestIndex > bridge2HighestIndex ? bridge1 : bridge2;
    }

    private MolAtom[] getLowerIndexed(MolAtom[] bridge1, MolAtom[] bridge2) {
        int bridge1HighestIndex = getHighestIndexOfBridge(bridge1);
        int bridge2HighestIndex = getHighestIndexOfBridge(bridge2);
        return bridge1HighestIndex > bridge2HighestIndex ? bridge2 : bridge1;
    }

    /**
     * Reads slot 0 before looping, so the bridge must contain at least one atom.
     */
    private int getHighestIndexOfBridge(MolAtom[] bridge) {
        int[] bridgeIndexes = getBridgeIndexes(bridge);
        int highest = bridgeIndexes[0];
        for (int i = 1; i < bridgeIndexes.length; i++) {
            int next = bridgeIndexes[i];
            if (next > highest) {
                highest = next;
            }

        }
        return highest;
    }

    /**
     * Returns a new array in the bridge's atom order, unsorted, with each index read from the
     * atom's parent at call time.
     */
    private int[] getBridgeIndexes(MolAtom[] bridge) {
        int[] result = new int[bridge.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = bridge[i].getParent().indexOf(bridge[i]);
        }
        return result;
    }

    /**
     * Reads innerStereo raw, then the connection atom, then each bridge as a count followed by
     * that many atoms. This is the exact order write produces.
     */
    void read(ObjectInputStream ois, MoleculeGraph parent) throws IOException, ClassNotFoundException {
        innerStereo = ois.readInt();
        connectionAtom = (MolAtom) ois.readObject();
        bridge1 = readAtoms(ois, parent);
        bridge2 = readAtoms(ois, parent);
    }

    private MolAtom[] readAtoms(ObjectInputStream ois, MoleculeGraph parent) throws IOException, ClassNotFoundException {
        int atomCount = ois.readInt();
        MolAtom[] atoms = new MolAtom[atomCount];
        for (int i = 0; i < atomCount; i++) {
            atoms[i] = (MolAtom) ois.readObject();
        }
        return atoms;
    }

    /**
     * innerStereo is written as the slot code, and the bridges are written in slot order without
     * reordering, so a read restores the same slot assignment.
     */
    void write(ObjectOutputStream oos) throws IOException {
        oos.writeInt(innerStereo);
        oos.writeObject(getConnectionAtom());
        writeAtoms(oos, bridge1);
        writeAtoms(oos, bridge2);
    }

    private void writeAtoms(ObjectOutputStream oos, MolAtom[] atoms) throws IOException {
        // A null bridge is written as count 0 and therefore reads back as an empty array.
        int size = atoms != null ? atoms.length : 0;
        oos.writeInt(size);
        if (size > 0) {
            for (int i = 0; i < atoms.length; i++) {
                oos.writeObject(atoms[i]);
            }
        }
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("[");
        buff.append(getConnectionAtomIndex());
        buff.append(", ");
        // The labels THB, TLB and TEB stand for the three public values; TEB is the last case, so
        // it needs no break.
        switch (getStereoValue()) {
            case BicycloStereoDescriptor.TOWARDS_HIGHER_BRIDGE:
                buff.append("THB, ");
                break;
            case BicycloStereoDescriptor.TOWARDS_LOWER_BRIDGE:
                buff.append("TLB, ");
                break;
            case BicycloStereoDescriptor.TOWARDS_EITHER_BRIDGE:
                buff.append("TEB, ");
        }
        buff.append("[");
        int[] lowBridge = getLowBridgeAtomIndexes();
        // getBridgeIndexes builds a new array, so sorting here leaves the bridges untouched.
        Arrays.sort(lowBridge);
        for (int i : lowBridge) {
            buff.append(Integer.toString(i));
            buff.append(" ");
        }
        buff.append("], [");
        int[] highBridge = getHighBridgeAtomIndexes();
        Arrays.sort(highBridge);
        for (int i : highBridge) {
            buff.append(Integer.toString(i));
            buff.append(" ");
        }
        buff.append("]");
        buff.append("]");
        return buff.toString();
    }

    /**
     * Sorts both arrays in place; the callers pass newly built index arrays.
     */
    private boolean equalsArrays(int[] list1, int[] list2) {
        Arrays.sort(list1);
        Arrays.sort(list2);
        return Arrays.equals(list1, list2);
    }

    /**
     * Returns equality rather than an ordering. It compares current atom indexes, with bridge
     * membership checked as sorted sets, so different atom objects at the same indexes count as
     * the same.
     */
    public boolean compareTo(BicycloStereoDescriptor bicycloStereoDescriptor) {
        return getStereoValue() == bicycloStereoDescriptor.getStereoValue()
                && equalsArrays(getHighBridgeAtomIndexes(), bicycloStereoDescriptor.getHighBridgeAtomIndexes())
                && equalsArrays(getLowBridgeAtomIndexes(), bicycloStereoDescriptor.getLowBridgeAtomIndexes())
                && getConnectionAtomIndex() == bicycloStereoDescriptor.getConnectionAtomIndex();
    }

}
