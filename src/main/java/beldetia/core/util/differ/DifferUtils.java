package beldetia.core.util.differ;

class DifferUtils {
}
