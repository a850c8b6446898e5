package beldetia.marvin.modules;

/**
 * Thrown when the atoms of a reaction cannot be mapped.
 */
public class AutoMapperException extends Exception {
    /**
     * msg says why mapping failed, for example missing reactants or products.
     */
    public AutoMapperException(String msg) {
        super(msg);
    }
}
