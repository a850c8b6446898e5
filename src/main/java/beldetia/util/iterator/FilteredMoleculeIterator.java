/*
 * Yields only the molecules from a wrapped iterator that a filter accepts, by keeping one accepted
 * molecule fetched ahead. The constructor fetches the first match and hasNext reports whether one
 * is held. next hands that molecule out and then scans forward for the following match.
 */
package beldetia.util.iterator;

import beldetia.struc.Molecule;
import beldetia.util.MolFilter;

/**
 * Molecule filter iterator.
 *
 */
public class FilteredMoleculeIterator implements MoleculeIterator {
    private MoleculeIterator iterator = null;
    private MolFilter filter = null;
    private Molecule next = null;
    public FilteredMoleculeIterator(MoleculeIterator iterator, MolFilter filter) {
        this.iterator = iterator;
        // A null filter is replaced by one that accepts every molecule.
        if(filter != null) {
            this.filter = filter;
        } else {
            this.filter = new MolFilter() {
                @Override
                public boolean accept(Molecule mol) {
                    return true;
                }                
            };
        }
        init();
    }

    private void init() {
        next();
    }

    @Override
    public boolean hasNext() {
        // An accepted null molecule from the source looks like the end, so iteration stops there.
        return next!=null;
    }

    @Override
    public Molecule next() {
        // The first call, from init, returns the initial null, which is discarded. After that,
        // each call returns the held molecule, or null once the matches are used up.
        Molecule ret = next;
        next = null;
        // advance to the next accepted molecule, if any
        while(iterator != null && iterator.hasNext()) {
            Molecule candidate = iterator.next();
            if(filter.accept(candidate)) {
                next = candidate;
                break;
            }
        }
        return ret;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double estimateProgress() {
        // Progress comes from the source, which is one accepted molecule ahead because of the
        // look-ahead.
        return iterator.estimateProgress();
    }

    @Override
    public Throwable getThrowable() {
        return iterator.getThrowable();
    }
}
