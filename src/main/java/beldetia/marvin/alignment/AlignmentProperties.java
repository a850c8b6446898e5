package beldetia.marvin.alignment;

/**
 * Alignment methods: shape overlay with extended atom types, the same restricted to a maximum
 * common substructure, or pharmacophore feature overlay.
 */
public enum AlignmentProperties {
    /**
     * In Alignment, PHARMACOPHORE skips substructure matching; only MCS enforces the minimum
     * common size.
     */
    GAUSS_FAST_EXTENDED_ATOMTYPE, GAUSS_FAST_EXTENDED_ATOMTYPE_MCS, GAUSS_FAST_PHARMACOPHORE
}
