/*
 * Describes one tetrahedral stereo centre as a single StereoActivePart plus a CIP tetrahedral
 * value. equalsTo compares two descriptors under an atom-index map. It counts inversions in the
 * mapped ligand order to decide whether the two stereo values must match or must differ.
 */
package beldetia.struc;

import java.util.Arrays;

public class TetrahedralStereoDescriptor implements CIPStereoDescriptorIface {

    /**
     * A one-element array, so getStereoActiveParts can return it directly.
     */
    private final StereoActivePart[] activeParts = new StereoActivePart[1];

    private final CIPValue.TetrahedralStereoValue stereoValue;

    public TetrahedralStereoDescriptor(final CIPValue.TetrahedralStereoValue value,
            final StereoActivePart activePart) {
        this.activeParts[0] = activePart;
        this.stereoValue = value;
    }

    @Override
    public StereoActivePart[] getStereoActiveParts() {
        return this.activeParts;
    }

    @Override
    public CIPValue.TetrahedralStereoValue getStereoValue() {
        return this.stereoValue;
    }

    @Override
    public boolean equals(final Object o) {
        if (o != null && o instanceof TetrahedralStereoDescriptor) {
            TetrahedralStereoDescriptor other = (TetrahedralStereoDescriptor)o;
            // Values are compared by reference, and both active parts must be non-null for
            // equality.
            return (this.stereoValue == other.getStereoValue()) &&
                    (this.activeParts[0] != null && other.activeParts[0] != null && this.activeParts[0].equals(other.activeParts[0]));
        } else {
            return false;
        }
    }

    @Override
    public boolean equalsTo(final Object o, final int[] map) {
        if (o != null && o instanceof TetrahedralStereoDescriptor) {
            TetrahedralStereoDescriptor other = (TetrahedralStereoDescriptor)o;
            if (!this.activeParts[0].equalsTo(other.activeParts[0], map)) {
                return false;
            }

            // UNKNOWN and WIGGLY are not flipped by a ligand permutation, so when either side has
            // one of them the values are compared directly.
            if (this.stereoValue != CIPValue.TetrahedralStereoValue.UNKNOWN && other.stereoValue != CIPValue.TetrahedralStereoValue.UNKNOWN &&
                    this.stereoValue != CIPValue.TetrahedralStereoValue.WIGGLY && other.stereoValue != CIPValue.TetrahedralStereoValue.WIGGLY) {

                int[] mappedLigands = new int[this.activeParts[0].getLigands().length];
                // Cloning before sorting keeps the active part's own ligand array in its original
                // order.
                int[] activeParts0_ligands = this.activeParts[0].getLigands().clone();
                Arrays.sort(activeParts0_ligands);

                for (int i = 0; i < activeParts0_ligands.length; i++) {
                    mappedLigands[i] = map[activeParts0_ligands[i]];
                }

                int inversion = 0;

                // Counts the pairs that the map puts out of order; j starting at i adds nothing
                // for i equal to j. For example, sorted ligands {1,2,3} mapped to {4,6,5} give one
                // inversion, which is odd, so the two values must differ.
                for (int i = 0; i < mappedLigands.length - 1; i++) {
                    for (int j = i; j < mappedLigands.length; j++) {
                        if (mappedLigands[i] > mappedLigands[j]) {
                            inversion++;
                        }
                    }
                }

                if (inversion % 2 == 0) {
                    return this.stereoValue == other.stereoValue;
                } else {
                    return this.stereoValue != other.stereoValue;
                }
            } else {
                return this.stereoValue == other.stereoValue;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 97;
        // EVEN, UNKNOWN and WIGGLY scale 97 by 2, 3 and 4, while other values leave 97. The active
        // part's hash is then added, so EVEN with part 2{0,1} gives 194 + 35 = 229.
        switch (this.stereoValue) {
            case EVEN:
                result *= 2;
                break;
            case UNKNOWN:
                result *= 3;
                break;
            case WIGGLY:
                result *= 4;
                break;
            default:
        }

        for (StereoActivePart sap : this.activeParts) {
            result += sap.hashCode();
        }

        return result;
    }

    @Override
    public String toString() {
        // Produces "TH: ", then the active part's text, a space and the stereo value's string
        // form.
        StringBuffer sb = new StringBuffer();
        sb.append("TH: ");
        sb.append(this.activeParts[0]);
        sb.append(" ");
        sb.append(this.stereoValue);
        return sb.toString();
    }
}
