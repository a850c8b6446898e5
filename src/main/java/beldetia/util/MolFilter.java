package beldetia.util;

public interface MolFilter {
}
