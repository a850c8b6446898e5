package beldetia.marvin.util;

public interface OLEEmbeddable {}
