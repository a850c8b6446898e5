package beldetia.enumeration.supergraph;

/**
 * Thrown when a Markush structure cannot be turned into a supergraph or expanded.
 */
public class SupergraphException extends Exception {

    /**
     * Holds only a message, with no cause.
     */
    public SupergraphException(String message) {
        super(message);
    }
}
