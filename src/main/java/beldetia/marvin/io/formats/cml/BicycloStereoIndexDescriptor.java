package beldetia.marvin.io.formats.cml;

/**
 * Bicyclo stereo read from CML with atom ids, resolved to atoms after the atoms are read.
 */
class BicycloStereoIndexDescriptor {
    /**
     * Holds a CML atom id, not an atom; lowBridge and highBridge hold ids in the same way.
     */
    String connectionAtom;
    String[] lowBridge;
    String[] highBridge;
    int stereoValue;
}
