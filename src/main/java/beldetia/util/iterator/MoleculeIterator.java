package beldetia.util.iterator;

public interface MoleculeIterator {
}
