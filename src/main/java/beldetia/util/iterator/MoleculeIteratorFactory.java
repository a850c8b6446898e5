package beldetia.util.iterator;

import beldetia.formats.MolImporter;

/** Creates molecule iterators. */
public final class MoleculeIteratorFactory {
    private MoleculeIteratorFactory() {
    }

    /** Iterates over the molecules of the importer. */
    public static MoleculeIterator getMoleculeIterator(MolImporter importer) {
        // The importer builds the iterator; this only adds the static entry point.
        return importer.getMoleculeIterator();
    }
}
