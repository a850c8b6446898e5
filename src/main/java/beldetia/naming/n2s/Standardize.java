package beldetia.naming.n2s;

/**
 * Normal form of a chemical name before parsing: trimmed, whitespace runs made single spaces,
 * typographic dashes, primes and quotes made plain.
 */
public class Standardize {

    public static String get(String name) {
        // \s matches only ASCII whitespace, so a no-break space, for example, is kept as it is.
        String s = name.trim().replaceAll("\\s+", " ");
        s = s.replace('\u2010', '-').replace('\u2011', '-').replace('\u2012', '-').replace('\u2013', '-')
                .replace('\u2212', '-').replace('\u2032', '\'').replace('\u2019', '\'').replace("\u200b", "");
        return s;
    }
}
