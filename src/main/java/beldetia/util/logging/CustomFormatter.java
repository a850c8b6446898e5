package beldetia.util.logging;

public class CustomFormatter extends java.util.logging.Formatter {
    public String format(java.util.logging.LogRecord r) { return ""; }
}
