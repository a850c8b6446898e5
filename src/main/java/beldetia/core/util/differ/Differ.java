package beldetia.core.util.differ;

public interface Differ {
}
