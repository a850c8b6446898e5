package beldetia.struc.sgroup;

/**
 * An S-group that can be shown expanded (all atoms) or contracted (abbreviated).
 */
public interface Expandable {
    /** Expands the group; returns true if it changed. */
    boolean expand(int opts);

    /** Contracts the group; returns true if it changed. */
    boolean contract(int opts);

    /**
     * True when all atoms are shown.
     */
    boolean isExpanded();
}
