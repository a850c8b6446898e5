package beldetia.core.util.differ;

public class DefaultAtomDiffer implements AtomDiffer {
}
