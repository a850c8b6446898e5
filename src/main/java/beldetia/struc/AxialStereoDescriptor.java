/*
 * Holds an axial stereo value, a central atom index and two stereo-active parts. equals first
 * sorts each side's parts by their stereo-active atom, so storage order does not matter, then
 * compares the value and the central index exactly. equalsTo maps the central index through the
 * atom index map and pairs the parts in either order. For ODD and EVEN it then adjusts for ligand
 * order flips, and it compares other values directly.
 */
package beldetia.struc;

public class AxialStereoDescriptor implements CIPStereoDescriptorIface {
    private final StereoActivePart[] activeParts = new StereoActivePart[2];
    private final CIPValue.AxialStereoValue stereoValue;
    /**
     * This is an atom index in the same numbering that the map passed to equalsTo translates.
     */
    private final int centralAtomIndex;

    public AxialStereoDescriptor(final CIPValue.AxialStereoValue value, final int centralAtomIndex, final StereoActivePart activePart1, final StereoActivePart activePart2) {
        activeParts[0] = activePart1;
        activeParts[1] = activePart2;
        stereoValue = value;
        this.centralAtomIndex = centralAtomIndex;
    }

    public StereoActivePart[] getStereoActiveParts() {
        return activeParts;
    }

    public CIPValue.AxialStereoValue getStereoValue() {
        return stereoValue;
    }

    public int getCentralAtomIndex() {
        return centralAtomIndex;
    }

    /**
     * The hash uses the same value scaling as the other descriptors, here from base 101 (ODD 101,
     * EVEN 202), plus the part hashes and the central index.
     */
    public int hashCode() {
        int result = 101;
        switch (stereoValue) {
            case EVEN:
                result *= 2;
                break;
            case UNKNOWN:
                result *= 3;
                break;
            case WIGGLY:
                result *= 4;
                break;
        }
        for (final StereoActivePart sap : activeParts) {
            result += sap.hashCode();
        }
        result += centralAtomIndex;
        return result;
    }

    public boolean equals(final Object o) {
        if (o != null && o instanceof AxialStereoDescriptor) {
            final AxialStereoDescriptor other = (AxialStereoDescriptor) o;
            // Slot with the smaller stereo-active atom is compared first. For atoms 9 and 4,
            // minIndex is 1, and on a tie slot 1 is treated as the minimum.
            final int minIndex = activeParts[0].getStereoActiveAtom() < activeParts[1].getStereoActiveAtom() ? 0 : 1;
            final int maxIndex = 1 - minIndex;
            final int otherMinIndex = other.activeParts[0].getStereoActiveAtom() < other.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            final int otherMaxIndex = 1 - otherMinIndex;
            return stereoValue == other.stereoValue
                    && centralAtomIndex == other.centralAtomIndex
                    && activeParts[minIndex].equals(other.activeParts[otherMinIndex])
                    && activeParts[maxIndex].equals(other.activeParts[otherMaxIndex]);
        } else {
            return false;
        }
    }

    public boolean equalsTo(final Object o, final int[] map) {
        if (o != null && o instanceof AxialStereoDescriptor) {
            final AxialStereoDescriptor other = (AxialStereoDescriptor) o;
            // The map must send this central index to the other's central index; a mismatch fails
            // before any part is examined.
            if (map[centralAtomIndex] != other.centralAtomIndex) {
                return false;
            }
            if (
                    getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[1], map)
                            ||
                            getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[1], map)
            ) {
                // The parity logic applies only when both values are ODD or EVEN. Otherwise the
                // values must simply be identical, as at the else branch.
                if (
                        stereoValue != CIPValue.AxialStereoValue.UNKNOWN && other.stereoValue != CIPValue.AxialStereoValue.UNKNOWN
                                &&
                                stereoValue != CIPValue.AxialStereoValue.WIGGLY && other.stereoValue != CIPValue.AxialStereoValue.WIGGLY
                ) {
                    final int[] firstPartLigands = getStereoActiveParts()[0].getLigands();
                    final int[] secondPartLigands = getStereoActiveParts()[1].getLigands();
                    int inversion = 0;
                    // When neither part has two ligands, no flip can be counted, so the values are
                    // compared directly.
                    if (firstPartLigands.length < 2 && secondPartLigands.length < 2) {
                        return getStereoValue() == other.getStereoValue();
                    }
                    // Only a part with exactly two ligands can add a flip. Its ligands are ordered
                    // high and low, and a flip is counted when the map reverses them.
                    if (firstPartLigands.length == 2) {
                        final int firstHigh = firstPartLigands[0] > firstPartLigands[1] ? firstPartLigands[0] : firstPartLigands[1];
                        final int firstLow = firstPartLigands[0] > firstPartLigands[1] ? firstPartLigands[1] : firstPartLigands[0];
                        if (map[firstHigh] < map[firstLow]) {
                            inversion++;
                        }
                    }
                    if (secondPartLigands.length == 2) {
                        final int secondHigh = secondPartLigands[0] > secondPartLigands[1] ? secondPartLigands[0] : secondPartLigands[1];
                        final int secondLow = secondPartLigands[0] > secondPartLigands[1] ? secondPartLigands[1] : secondPartLigands[0];
                        if (map[secondHigh] < map[secondLow]) {
                            inversion++;
                        }
                    }
                    // An odd flip count means ODD and EVEN swap, so matching values must differ;
                    // an even count means they must be identical.
                    if (inversion % 2 == 1) {
                        return getStereoValue() != other.getStereoValue();
                    } else {
                        return getStereoValue() == other.getStereoValue();
                    }
                } else {
                    return stereoValue == other.stereoValue;
                }
            }
        }
        // Reached for a non-axial object or when the parts do not align under the map.
        return false;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("AX: ");
        sb.append(activeParts[0]);
        sb.append(",");
        sb.append(activeParts[1]);
        sb.append(" ");
        sb.append(stereoValue);
        return sb.toString();
    }
}
