package beldetia.util;

/**
 * Command line query: looks up options ("-x value", "--long value", "--long=value") and
 * positional arguments, marking the tokens it consumed so that notUsed() returns the rest.
 */
public class CLQ {

    /** A found option or positional argument. */
    public static class Parameter {
        private final String name;
        private final String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** The option name as given, or the positional argument itself. */
        public String name() {
            return name;
        }

        /** The option's value (the positional argument itself for positionals). */
        public String getString() {
            return value;
        }

        public double getDouble() {
            // Throws NumberFormatException for non-numeric text and NullPointerException for a
            // null value.
            return Double.parseDouble(value);
        }
    }

    private final String[] args;
    private final boolean[] used;

    /** @param env unused settings source, may be null */
    public CLQ(String[] args, String env) {
        // Cloned, so later changes to the caller's array have no effect. used[i] marks token i.
        this.args = args.clone();
        this.used = new boolean[args.length];
    }

    /**
     * Looks up an option with n tokens (1: a flag, 2: option and value).
     * @param def value used when the option is given without a value
     * @param required if true, a missing option is an error
     * @param keepUnused if true the tokens are not marked as used
     * @return the option, null if not given
     * @throws IllegalArgumentException if required and missing, or the value is missing
     */
    public Parameter lookup(String shortName, String longName, String def, int n,
                            boolean required, boolean keepUnused) {
        // Used tokens are not skipped, so the same option is found again by a later lookup. Only
        // the first occurrence is returned and marked.
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String inline = null;
            // The "=" form is recognized only for the long name. The token is then matched as the
            // long name with the inline value.
            if (longName != null && longName.length() > 0 && a.startsWith(longName + "=")) {
                inline = a.substring(longName.length() + 1);
                a = longName;
            }
            if (!a.equals(shortName) && !a.equals(longName)) {
                continue;
            }
            // A flag (n below 2) returns def as its value, even if an inline value was given.
            String value = def;
            int k = i;
            if (n >= 2) {
                if (inline != null) {
                    value = inline;
                } else if (i + 1 < args.length) {
                    // The next token is taken as the value even if it starts with "-". A
                    // value-taking option as the last token throws.
                    value = args[k = i + 1];
                } else {
                    throw new IllegalArgumentException("missing value of option " + a);
                }
            }
            if (!keepUnused) {
                for (int j = i; j <= k; j++) {
                    used[j] = true;
                }
            }
            return new Parameter(a, value);
        }
        if (required) {
            // The message names only the long name.
            throw new IllegalArgumentException("missing option " + longName);
        }
        return null;
    }

    /** Looks up an option with a value. */
    public Parameter lookup(String shortName, String longName, String def, boolean required,
                            boolean keepUnused) {
        return lookup(shortName, longName, def, 2, required, keepUnused);
    }

    /**
     * The index-th argument that is not an option and was not used yet.
     * @param n number of tokens (1)
     */
    public Parameter lookup(int index, int n, String def, boolean required, boolean keepUnused) {
        int count = 0;
        for (int i = 0; i < args.length; i++) {
            // Used tokens and anything starting with "-" are skipped, so "-1" is never positional.
            // index counts only the remaining tokens.
            if (used[i] || args[i].startsWith("-")) {
                continue;
            }
            if (count++ == index) {
                if (!keepUnused) {
                    used[i] = true;
                }
                return new Parameter(args[i], args[i]);
            }
        }
        if (required) {
            throw new IllegalArgumentException("missing argument " + (index + 1));
        }
        return null;
    }

    /** The first argument not used by any lookup, null if all were used. */
    public String notUsed() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                return args[i];
            }
        }
        return null;
    }
}
