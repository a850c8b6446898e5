package beldetia.core.util.differ;

public interface AtomDiffer {
}
