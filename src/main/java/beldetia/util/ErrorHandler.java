package beldetia.util;

public class ErrorHandler {
}
