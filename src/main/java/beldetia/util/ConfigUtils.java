package beldetia.util;

import java.io.BufferedReader;
import java.io.IOException;

/** Helpers for reading configuration files. */
public final class ConfigUtils {
    private ConfigUtils() {
    }

    /** The whole text of the reader, with "\n" line ends; the reader is not closed. */
    public static String getContent(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Each line, including the last, ends with '\n'. "\r\n" and "\r" endings become '\n',
            // and empty input gives "".
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
