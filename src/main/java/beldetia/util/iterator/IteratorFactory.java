package beldetia.util.iterator;

public class IteratorFactory {
}
