package beldetia.core.util.differ;

public interface DifferBuilder {
}
