package beldetia.core.util.differ;

/** A difference found by a differ; toString() describes it. */
public interface DifferenceObject {

    /** The two compared objects (either may be null). */
    Object[] getDifference();
}
