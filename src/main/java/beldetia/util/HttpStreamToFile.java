package beldetia.util;

public class HttpStreamToFile {
}
