package beldetia.util.iterator;

public class MoleculeIteratorFactory {
}
