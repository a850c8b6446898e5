package beldetia.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** One line per record: "LEVEL: message", followed by the stack trace of a thrown error. */
public class CustomFormatter extends Formatter {

    public String format(LogRecord r) {
        StringBuilder sb = new StringBuilder();
        // formatMessage fills in the record's parameters; the line separator is the platform's.
        sb.append(r.getLevel().getName()).append(": ").append(formatMessage(r)).append(System.lineSeparator());
        if (r.getThrown() != null) {
            StringWriter sw = new StringWriter();
            // The trace is appended as printed, already ending in line breaks.
            r.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
