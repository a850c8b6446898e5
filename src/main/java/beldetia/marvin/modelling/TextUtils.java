package beldetia.marvin.modelling;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Text helpers.
 */
public class TextUtils {

    /** True if s is an absolute http, https, ftp or file URL (or starts with "www."). */
    public static boolean isURL(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        if (s.startsWith("www.") && s.indexOf(' ') < 0 && s.length() > 4) {
            return true;
        }
        try {
            URI u = new URI(s);
            String scheme = u.getScheme();
            if (scheme == null) {
                return false;
            }
            scheme = scheme.toLowerCase();
            if (scheme.equals("file")) {
                // file URLs need a path; for example "file:foo" is opaque and has none. The other
                // schemes need a host, so "http:foo" is rejected.
                return u.getPath() != null;
            }
            return (scheme.equals("http") || scheme.equals("https") || scheme.equals("ftp")) && u.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
