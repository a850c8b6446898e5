package beldetia.util;

public class ConnectionHandler {
}
