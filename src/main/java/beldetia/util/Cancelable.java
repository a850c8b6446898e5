package beldetia.util;

public interface Cancelable {
}
