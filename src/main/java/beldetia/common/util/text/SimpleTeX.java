package beldetia.common.util.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a label written in a small TeX subset into segments with attributes: "_x" or "_{xy}"
 * subscript, "^x" or "^{xy}" superscript, "\n" line break, "\i{..}" italic, "\s{..}" small font,
 * "\\x" escapes a character. Attribute bits: 1 subscript, 2 superscript, 4 small, 8 italic,
 * 0x10 line break after the segment.
 */
public class SimpleTeX {
    private final List<String> strings = new ArrayList<>();
    private final List<Integer> attrs = new ArrayList<>();
    private int alignStringIndex = -1;
    private int alignCharIndex = -1;

    /**
     * @param text the label
     * @param align index of the plain-text character to align on, or -1
     */
    public SimpleTeX(String text, int align) {
        parse(text == null ? "" : text);
        if (align >= 0) {
            int n = 0;
            for (int i = 0; i < strings.size(); i++) {
                int len = strings.get(i).length();
                if (align < n + len) {
                    alignStringIndex = i;
                    alignCharIndex = align - n;
                    break;
                }
                n += len;
            }
        }
    }

    private void parse(String t) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int len = t.length();
        while (i < len) {
            char c = t.charAt(i);
            if (c == '\n') {
                flush(sb, 0x10);
                i++;
            } else if ((c == '_' || c == '^') && i + 1 < len) {
                flush(sb, 0);
                int[] end = new int[1];
                String g = group(t, i + 1, end);
                add(g, c == '_' ? 1 : 2);
                i = end[0];
            } else if (c == '\\' && i + 2 < len && (t.charAt(i + 1) == 'i' || t.charAt(i + 1) == 's')
                       && t.charAt(i + 2) == '{') {
                flush(sb, 0);
                int[] end = new int[1];
                String g = group(t, i + 2, end);
                add(g, t.charAt(i + 1) == 'i' ? 8 : 4);
                i = end[0];
            } else if (c == '\\' && i + 1 < len) {
                sb.append(t.charAt(i + 1));
                i += 2;
            } else {
                sb.append(c);
                i++;
            }
        }
        flush(sb, 0);
        if (strings.isEmpty()) {
            add("", 0);
        }
    }

    /** Reads "{...}" or one character starting at i; end[0] receives the next index. */
    private static String group(String t, int i, int[] end) {
        if (t.charAt(i) == '{') {
            int j = t.indexOf('}', i);
            if (j < 0) {
                j = t.length();
            }
            end[0] = Math.min(j + 1, t.length());
            return t.substring(i + 1, j);
        }
        end[0] = i + 1;
        return t.substring(i, i + 1);
    }

    private void flush(StringBuilder sb, int attr) {
        if (sb.length() > 0 || attr != 0) {
            add(sb.toString(), attr);
            sb.setLength(0);
        }
    }

    private void add(String s, int attr) {
        strings.add(s);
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
            if (Character.isDigit(c) && i > 0 && (Character.isLetter(s.charAt(i - 1))
                    || s.charAt(i - 1) == ')' || s.charAt(i - 1) == ']')) {
                int j = i;
                while (j < s.length() && Character.isDigit(s.charAt(j))) {
                    j++;
                }
                sb.append("_{").append(s, i, j).append('}');
                i = j;
            } else if (c == '^' && i + 1 < s.length()) {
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
