package beldetia.util;

public class SimilaritySearchDisplay {
}
