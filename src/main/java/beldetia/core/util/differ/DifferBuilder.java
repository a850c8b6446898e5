package beldetia.core.util.differ;

/** Builds differs with a chosen configuration. */
public interface DifferBuilder {
    /**
     * A differ with the configuration chosen on this builder.
     */
    Differ createDiffer();
}
