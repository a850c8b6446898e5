package beldetia.marvin.io.formats.vmn;

public class VMNData {

    private String text = null;

    public VMNData(String s) {
        // The text is trimmed once here, so every index search below works on the trimmed string.
        text = s.trim();
    }

    /**
     * Returns the specifed option for the specified group
     * 
     *
     */
    public String getValue(int gid, String key) {
        // Falls back from the requested group to group 0, then to the key's first occurrence
        // anywhere in the text, so a group-specific option overrides a group-0 one.
        String value = getValue0(gid, key);
        if (value == null) {
            value = getValue0(0, key);
            if (value == null) value = getValue0(key);
        }
        return value;
    }

    /**
     * Returns the specifed option for the specified group
     * 
     *
     */
    private String getValue0(int gid, String key) {
        int k = 0;
        // Scans every "G"+gid match not followed by a further digit, so the first hit that has the
        // key before the next "." wins.
        while ((k = text.indexOf("G" + gid, k)) != -1) {
            int e = k + ("G" + gid).length();
            if (e < text.length() && Character.isDigit(text.charAt(e))) { k = e; continue; }
            int i = text.indexOf(key, k);
            if (i == -1) return null;
            k = text.indexOf(".", k);
            // The key counts only if it sits before the next "." after the group tag, or if no "."
            // follows at all.
            if (i < k || k == -1) return getValue1(key, i, k);
        }
        return null;
    }

    /**
     * Returns the specified option from its first occurrence in the text,
     * regardless of the group
     * 
     * @param key Name of the parameter
     *
     */
    private String getValue0(String key) {
        int i = text.indexOf(key);
        if (i == -1) return null;
        int k = text.indexOf(".", i);
        return getValue1(key, i, k);
    }

    /**
     * Parse option value for the specified entry
     * 
     * @parma key Name of the parameter
     * @param i Index of the specified parameter within the text
     * @param k Index of the next group seaparator
     *
     */
    private String getValue1(String key, int i, int k) {
        // The value starts after the first "=" at or after the key and ends at the next ";", or at
        // the group's "." when that comes first.
        i = text.indexOf("=", i);
        if (i == -1) return null;
        // A trailing "=" with nothing after it yields null, not an empty string.
        if (++i == text.length()) return null;
        int j = text.indexOf(";", i);
        // With no terminator and no "." after the group (k == -1), the value runs to the end of
        // the text.
        if (j == -1 || (k != -1 && j > k)) j = k == -1 ? text.length() : k;
        return text.substring(i, j);
    }

}
