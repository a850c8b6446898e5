package beldetia.common.util.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a label written in a small TeX subset into segments with attributes: "_x" or "_{xy}"
 * subscript, "^x" or "^{xy}" superscript, "\n" line break, "\italic{..}" italic, "\small{..}"
 * small font, "\\x" escapes a character. Attribute bits: 1 subscript, 2 superscript, 4 small,
 * 8 italic, 0x10 line break after the segment. The alignment index is a position in the source
 * text.
 */
public class SimpleTeX {
    private final List<String> strings = new ArrayList<>();
    private final List<Integer> attrs = new ArrayList<>();
    /** Source positions of the characters of each segment. */
    private final List<int[]> sources = new ArrayList<>();
    private int alignStringIndex = -1;
    private int alignCharIndex = -1;

    /**
     * @param text the label
     * @param align source position of the character to align on, or -1
     */
    public SimpleTeX(String text, int align) {
        // A null text parses like an empty one.
        parse(text == null ? "" : text);
        if (align >= 0) {
            // Picks the first character whose source position is at or after align. If none
            // qualifies, both indices stay -1.
            for (int i = 0; i < sources.size() && alignStringIndex < 0; i++) {
                int[] src = sources.get(i);
                for (int k = 0; k < src.length; k++) {
                    if (src[k] >= align) {
                        alignStringIndex = i;
                        alignCharIndex = k;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Parse state: the pending segment text and the source position of each of its characters.
     */
    private final StringBuilder cur = new StringBuilder();
    private final List<Integer> curSrc = new ArrayList<>();

    private void parse(String t) {
        int i = 0;
        int len = t.length();
        while (i < len) {
            char c = t.charAt(i);
            if (c == '\n') {
                flush(0x10);
                i++;
            } else if ((c == '_' || c == '^') && i + 1 < len) {
                flush(0);
                i = group(t, i + 1, c == '_' ? 1 : 2);
            } else if (t.startsWith("\\italic{", i)) {
                flush(0);
                // i + 7 is the "{" after "\italic" (7 characters), and group reads from there.
                i = group(t, i + 7, 8);
            } else if (t.startsWith("\\small{", i)) {
                flush(0);
                // i + 6 is the "{" after "\small" (6 characters).
                i = group(t, i + 6, 4);
            } else if (c == '\\' && i + 1 < len) {
                // The escaped character keeps its own source position, not the backslash's. A
                // trailing backslash is kept as plain text.
                append(t.charAt(i + 1), i + 1);
                i += 2;
            } else {
                append(c, i);
                i++;
            }
        }
        flush(0);
        // An empty label still gives one empty segment with attributes 0, so getString(0) always
        // exists.
        if (strings.isEmpty()) {
            add("", new int[0], 0);
        }
    }

    private void append(char c, int src) {
        cur.append(c);
        curSrc.add(src);
    }

    /** Reads "{...}" or one character at i as a segment with the attribute; returns the next index. */
    private int group(String t, int i, int attr) {
        int end;
        if (t.charAt(i) == '{') {
            // Groups do not nest: the first "}" ends the group. Without a "}", the group runs to
            // the end of the text.
            int j = t.indexOf('}', i);
            if (j < 0) {
                j = t.length();
            }
            for (int k = i + 1; k < j; k++) {
                append(t.charAt(k), k);
            }
            // Keeps the returned index at most t.length() when the closing brace is missing.
            end = Math.min(j + 1, t.length());
        } else {
            append(t.charAt(i), i);
            end = i + 1;
        }
        // Forced so that an empty group such as "_{}" still yields its own empty segment.
        flush(attr, true);
        return end;
    }

    private void flush(int attr) {
        flush(attr, false);
    }

    private void flush(int attr, boolean always) {
        // Empty text is flushed only for a line break or a forced group. Other flushes of empty
        // text add nothing.
        if (cur.length() > 0 || attr != 0 && (always || attr == 0x10)) {
            int[] src = new int[curSrc.size()];
            for (int k = 0; k < src.length; k++) {
                src[k] = curSrc.get(k);
            }
            add(cur.toString(), src, attr);
            cur.setLength(0);
            curSrc.clear();
        }
    }

    private void add(String s, int[] src, int attr) {
        strings.add(s);
        sources.add(src);
        attrs.add(attr);
    }

    public int getStringCount() {
        return strings.size();
    }

    public String getString(int i) {
        return strings.get(i);
    }

    public int getAttributes(int i) {
        return attrs.get(i);
    }

    public int getAlignStringIndex() {
        return alignStringIndex;
    }

    public int getAlignCharIndex() {
        return alignCharIndex;
    }

    /**
     * Converts the short chemical notation to TeX: digits after a letter or closing bracket become
     * subscripts ("CH2OH" gives "CH_{2}OH"), characters after a caret stay superscripts.
     */
    public static String convertShort2TeX(String s, int flags) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // All consecutive digits after a letter, ")" or "]" become one subscript: "C12" gives
            // "C_{12}". A leading digit stays plain.
            if (Character.isDigit(c) && i > 0 && (Character.isLetter(s.charAt(i - 1))
                    || s.charAt(i - 1) == ')' || s.charAt(i - 1) == ']')) {
                int j = i;
                while (j < s.length() && Character.isDigit(s.charAt(j))) {
                    j++;
                }
                sb.append("_{").append(s, i, j).append('}');
                i = j;
            } else if (c == '^' && i + 1 < s.length()) {
                // The character after a caret is copied as is, so it is never subscripted.
                // "SO4^2-" gives "SO_{4}^2-".
                sb.append(c).append(s.charAt(i + 1));
                i += 2;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
