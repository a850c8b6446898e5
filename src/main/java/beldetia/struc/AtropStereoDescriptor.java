/*
 * Holds an atropisomer stereo value together with two stereo-active parts. equals and hashCode
 * ignore the order in which the two parts are stored, and equals also requires the identical
 * value. equalsTo instead compares against another descriptor through an atom index map. It first
 * pairs up the parts in either order, then decides whether ODD and EVEN still agree by counting
 * the parts whose two ligands swap their relative order under the map.
 */
package beldetia.struc;

public class AtropStereoDescriptor implements CIPStereoDescriptorIface {
    /**
     * Callers of getStereoActiveParts receive this same two-slot array, so writing into it changes
     * the descriptor.
     */
    private final StereoActivePart[] activeParts = new StereoActivePart[2];
    private final CIPValue.AtropStereoValue stereoValue;

    public AtropStereoDescriptor(final CIPValue.AtropStereoValue value, final StereoActivePart activePart1, final StereoActivePart activePart2) {
        activeParts[0] = activePart1;
        activeParts[1] = activePart2;
        stereoValue = value;
    }

    public StereoActivePart[] getStereoActiveParts() {
        return activeParts;
    }

    public CIPValue.AtropStereoValue getStereoValue() {
        return stereoValue;
    }

    public boolean equals(final Object obj) {
        if (obj != null && obj instanceof AtropStereoDescriptor) {
            final AtropStereoDescriptor other = (AtropStereoDescriptor) obj;
            // The parts may match in stored order or swapped, so two descriptors built with their
            // parts in opposite order are equal if their values are identical.
            return getStereoValue() == other.getStereoValue() && (
                    getStereoActiveParts()[0].equals(other.getStereoActiveParts()[0]) && getStereoActiveParts()[1].equals(other.getStereoActiveParts()[1])
                            ||
                            getStereoActiveParts()[1].equals(other.getStereoActiveParts()[0]) && getStereoActiveParts()[0].equals(other.getStereoActiveParts()[1])
            );
        } else {
            return false;
        }
    }

    public boolean equalsTo(final Object obj, final int[] map) {
        if (obj != null && obj instanceof AtropStereoDescriptor) {
            final AtropStereoDescriptor other = (AtropStereoDescriptor) obj;
            if (
                    getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[1], map)
                            ||
                            getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[1], map)
            ) {
                // UNKNOWN and WIGGLY carry no parity, so an aligned pair with the same one of
                // these values matches at once. A mix such as UNKNOWN against EVEN falls through
                // and fails both parity tests below.
                if (
                        getStereoValue() == CIPValue.AtropStereoValue.UNKNOWN && other.getStereoValue() == CIPValue.AtropStereoValue.UNKNOWN
                                ||
                                getStereoValue() == CIPValue.AtropStereoValue.WIGGLY && other.getStereoValue() == CIPValue.AtropStereoValue.WIGGLY
                ) {
                    return true;
                }
                // Each part's ligand indexes are ordered into high and low. Reading slots 0 and 1
                // requires every part to have at least two ligands.
                final int[] firstPartLigands = getStereoActiveParts()[0].getLigands();
                final int firstHigh = firstPartLigands[0] > firstPartLigands[1] ? firstPartLigands[0] : firstPartLigands[1];
                final int firstLow = firstPartLigands[0] > firstPartLigands[1] ? firstPartLigands[1] : firstPartLigands[0];
                final int[] secondPartLigands = getStereoActiveParts()[1].getLigands();
                final int secondHigh = secondPartLigands[0] > secondPartLigands[1] ? secondPartLigands[0] : secondPartLigands[1];
                final int secondLow = secondPartLigands[0] > secondPartLigands[1] ? secondPartLigands[1] : secondPartLigands[0];
                // Counts the parts whose ligand order flips under the map. For ligands {3,7}, high
                // is 7 and low is 3; with map[7]=2 and map[3]=5, 2<5, so the count rises by one.
                int inversion = 0;
                final int otherFirstHigh;
                if (map[firstHigh] < map[firstLow]) {
                    inversion++;
                    otherFirstHigh = map[firstLow];
                } else {
                    otherFirstHigh = map[firstHigh];
                }
                final int otherSecondHigh;
                if (map[secondHigh] < map[secondLow]) {
                    inversion++;
                    otherSecondHigh = map[secondLow];
                } else {
                    otherSecondHigh = map[secondHigh];
                }
                // Zero or two flips keep the parity, so the values must be identical; exactly one
                // flip turns EVEN into ODD and back.
                if (inversion % 2 == 0) {
                    if (
                            getStereoValue() == CIPValue.AtropStereoValue.EVEN && other.getStereoValue() == CIPValue.AtropStereoValue.EVEN
                                    ||
                                    getStereoValue() == CIPValue.AtropStereoValue.ODD && other.getStereoValue() == CIPValue.AtropStereoValue.ODD
                    ) {
                        return true;
                    }
                } else {
                    if (
                            getStereoValue() == CIPValue.AtropStereoValue.EVEN && other.getStereoValue() == CIPValue.AtropStereoValue.ODD
                                    ||
                                    getStereoValue() == CIPValue.AtropStereoValue.ODD && other.getStereoValue() == CIPValue.AtropStereoValue.EVEN
                    ) {
                        return true;
                    }
                }
            }
        }
        // Reached when the other object is not an atrop descriptor, the parts do not align, or the
        // values fail the parity test.
        return false;
    }

    /**
     * The base 107 is scaled by value: ODD 107, EVEN 214, UNKNOWN 321, WIGGLY 428. The part hashes
     * are then added, and since addition does not depend on order, swapped parts give the same
     * hash, as equals requires.
     */
    public int hashCode() {
        int result = 107;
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
        return result;
    }

    /**
     * Output has the form "AT: part0,part1 VALUE", in stored part order.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("AT: ");
        sb.append(activeParts[0]);
        sb.append(",");
        sb.append(activeParts[1]);
        sb.append(" ");
        sb.append(stereoValue);
        return sb.toString();
    }
}
