package beldetia.marvin.modelling.mm.mmff94;

/**
 * Thrown when the force field cannot be set up or applied.
 */
public class MMFF94Exception extends Exception {

    /**
     * message tells why the force field could not be set up or applied.
     */
    public MMFF94Exception(String message) {
        super(message);
    }
}
