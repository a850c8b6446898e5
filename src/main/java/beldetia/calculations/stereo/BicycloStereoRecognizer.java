package beldetia.calculations.stereo;

import beldetia.struc.BicycloStereoDescriptor;

/**
 * Bicyclo stereo descriptors of an atom.
 */
public class BicycloStereoRecognizer {

    /**
     * The descriptors with d added; an equal descriptor already there is replaced.
     * @param descriptors the atom's descriptors, may be null
     */
    public static BicycloStereoDescriptor[] addStereoDescriptor(BicycloStereoDescriptor d,
            BicycloStereoDescriptor[] descriptors) {
        // A null array is treated as empty.
        if (descriptors == null) {
            return new BicycloStereoDescriptor[] {d};
        }
        for (int i = 0; i < descriptors.length; i++) {
            // Only the first descriptor that compareTo reports equal is replaced. The input array
            // is never modified; a new array is always returned.
            if (descriptors[i].compareTo(d)) {
                BicycloStereoDescriptor[] r = descriptors.clone();
                r[i] = d;
                return r;
            }
        }
        BicycloStereoDescriptor[] r = new BicycloStereoDescriptor[descriptors.length + 1];
        System.arraycopy(descriptors, 0, r, 0, descriptors.length);
        r[descriptors.length] = d;
        return r;
    }
}
