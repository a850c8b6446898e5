package beldetia.util.iterator;

import beldetia.struc.Molecule;

import java.util.Iterator;

/** Iterates over molecules read from a source. */
public interface MoleculeIterator extends Iterator<Molecule> {

    /** The part already read, between 0 and 1; NaN if unknown. */
    default double estimateProgress() {
        // For sources of unknown size; test with Double.isNaN, since NaN never equals itself.
        return Double.NaN;
    }

    /** The error that stopped the iteration, null if none. */
    Throwable getThrowable();
}
