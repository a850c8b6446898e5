/*
 * Holds a CIS/TRANS value for two stereo-active parts. equals sorts each side's parts by their
 * stereo-active atom and then requires the identical value. equalsTo pairs the parts in either
 * order under an atom index map. For CIS and TRANS it flips the expected value when exactly one
 * part's two ligands swap order under the map, and it compares other values directly.
 */
package beldetia.struc;

public class CisTransStereoDescriptor implements CIPStereoDescriptorIface {
    private final StereoActivePart[] activeParts = new StereoActivePart[2];
    private final CIPValue.CisTransStereoValue stereoValue;

    public CisTransStereoDescriptor(final CIPValue.CisTransStereoValue value, final StereoActivePart activePart1, final StereoActivePart activePart2) {
        activeParts[0] = activePart1;
        activeParts[1] = activePart2;
        stereoValue = value;
    }

    public StereoActivePart[] getStereoActiveParts() {
        return activeParts;
    }

    public CIPValue.CisTransStereoValue getStereoValue() {
        return stereoValue;
    }

    /**
     * Base 103 is scaled by value: CIS 103, TRANS 206, UNKNOWN 309, WIGGLY 412. The part hashes
     * are added in an order-independent way.
     */
    public int hashCode() {
        int result = 103;
        switch (stereoValue) {
            case TRANS:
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

    public boolean equals(final Object o) {
        if (o != null && o instanceof CisTransStereoDescriptor) {
            final CisTransStereoDescriptor other = (CisTransStereoDescriptor) o;
            // The slot with the smaller stereo-active atom is paired with the other's smaller one,
            // and on a tie slot 1 counts as the minimum.
            final int minIndex = activeParts[0].getStereoActiveAtom() < activeParts[1].getStereoActiveAtom() ? 0 : 1;
            final int maxIndex = 1 - minIndex;
            final int otherMinIndex = other.activeParts[0].getStereoActiveAtom() < other.activeParts[1].getStereoActiveAtom() ? 0 : 1;
            final int otherMaxIndex = 1 - otherMinIndex;
            return stereoValue == other.stereoValue
                    && activeParts[minIndex].equals(other.activeParts[otherMinIndex])
                    && activeParts[maxIndex].equals(other.activeParts[otherMaxIndex]);
        } else {
            return false;
        }
    }

    public boolean equalsTo(final Object o, final int[] map) {
        if (o != null && o instanceof CisTransStereoDescriptor) {
            final CisTransStereoDescriptor other = (CisTransStereoDescriptor) o;
            if (
                    getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[1], map)
                            ||
                            getStereoActiveParts()[1].equalsTo(other.getStereoActiveParts()[0], map) && getStereoActiveParts()[0].equalsTo(other.getStereoActiveParts()[1], map)
            ) {
                // The flip logic runs only when both values are CIS or TRANS; otherwise the values
                // must be identical.
                if (
                        stereoValue != CIPValue.CisTransStereoValue.UNKNOWN && other.stereoValue != CIPValue.CisTransStereoValue.UNKNOWN
                                &&
                                stereoValue != CIPValue.CisTransStereoValue.WIGGLY && other.stereoValue != CIPValue.CisTransStereoValue.WIGGLY
                ) {
                    int inversion = 0;
                    // A flip is counted only for a part with exactly two ligands whose order the
                    // map reverses. For ligands {2,5} with map[2]=6 and map[5]=1, 2<5 but 6>1, so
                    // it counts. Equal ligand indexes never count.
                    if (
                            getStereoActiveParts()[0].getLigands().length == 2
                                    &&
                                    (
                                            getStereoActiveParts()[0].getLigands()[0] > getStereoActiveParts()[0].getLigands()[1] && map[getStereoActiveParts()[0].getLigands()[0]] < map[getStereoActiveParts()[0].getLigands()[1]]
                                                    ||
                                                    getStereoActiveParts()[0].getLigands()[0] < getStereoActiveParts()[0].getLigands()[1] && map[getStereoActiveParts()[0].getLigands()[0]] > map[getStereoActiveParts()[0].getLigands()[1]]
                                    )
                    ) {
                        inversion++;
                    }
                    if (
                            getStereoActiveParts()[1].getLigands().length == 2
                                    &&
                                    (
                                            getStereoActiveParts()[1].getLigands()[0] > getStereoActiveParts()[1].getLigands()[1] && map[getStereoActiveParts()[1].getLigands()[0]] < map[getStereoActiveParts()[1].getLigands()[1]]
                                                    ||
                                                    getStereoActiveParts()[1].getLigands()[0] < getStereoActiveParts()[1].getLigands()[1] && map[getStereoActiveParts()[1].getLigands()[0]] > map[getStereoActiveParts()[1].getLigands()[1]]
                                    )
                    ) {
                        inversion++;
                    }
                    // One flip turns CIS into TRANS, so the values must differ; zero or two flips
                    // keep them the same.
                    if (inversion == 1) {
                        return getStereoValue() != other.getStereoValue();
                    } else {
                        return getStereoValue() == other.getStereoValue();
                    }
                } else {
                    return stereoValue == other.stereoValue;
                }
            }
        }
        // Reached for a non-cis-trans object or when the parts do not align under the map.
        return false;
    }

    /**
     * Output has the form "CT: part0,part1 VALUE", in stored part order.
     */
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("CT: ");
        sb.append(activeParts[0]);
        sb.append(",");
        sb.append(activeParts[1]);
        sb.append(" ");
        sb.append(stereoValue);
        return sb.toString();
    }
}
