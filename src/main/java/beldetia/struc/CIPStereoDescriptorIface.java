/*
 * Nests a CIPValue marker interface with four enums, each holding two definite values plus UNKNOWN
 * and WIGGLY. Implementors expose their two stereo-active parts and their value, and compare
 * themselves with equalsTo through an atom index map.
 */
package beldetia.struc;

public interface CIPStereoDescriptorIface {
    interface CIPValue {

        enum TetrahedralStereoValue implements CIPValue {
            ODD,
            EVEN,
            UNKNOWN,
            WIGGLY
        }

        enum CisTransStereoValue implements CIPValue {
            CIS,
            TRANS,
            UNKNOWN,
            WIGGLY
        }

        enum AxialStereoValue implements CIPValue {
            ODD,
            EVEN,
            UNKNOWN,
            WIGGLY
        }

        enum AtropStereoValue implements CIPValue {
            ODD,
            EVEN,
            UNKNOWN,
            WIGGLY
        }
    }

    StereoActivePart[] getStereoActiveParts();

    CIPValue getStereoValue();

    /**
     * The map is indexed by this descriptor's atom indexes and gives the matching index in the
     * other descriptor's numbering.
     */
    boolean equalsTo(Object obj, final int[] map);
}
