package beldetia.util.search;

public class SearchException extends Exception {
}
