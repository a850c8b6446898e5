/*
 * Integer codes of the search types; SearchOptions implements this interface to use them.
 */
package beldetia.sss;

/**
 * Search types.
 */
public interface SearchConstants {
    int SUBSTRUCTURE = 2;
    int SIMILARITY = 3;
    int EXACT = 4;
    int DUPLICATE = 5;
    int SUPERSTRUCTURE = 6;
    int FULL = 7;
    int FULL_FRAGMENT = 8;
}
