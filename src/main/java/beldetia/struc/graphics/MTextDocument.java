/*
 * Holds styled text as an ordered list of sections, each a string plus an attributes object, and
 * the full text is the sections' strings joined in order. Every position passed in is a character
 * offset into that joined text. insertString splits or extends sections, remove trims them and
 * then drops the ones left empty, and getSectionIndexAt maps an offset back to a section. Fonts go
 * through reuseFont, which keeps one instance per set of font properties in a table owned by the
 * document.
 */
package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The text of a text box: a list of sections, each with its own attributes. */
public class MTextDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A run of text with one set of attributes (null attributes: the document defaults). */
    public static class Section implements Serializable {
        private static final long serialVersionUID = 1L;
        private String text;
        /**
         * Fixed per section; only the text changes, and insertString compares this reference by
         * identity to decide whether to extend the section.
         */
        private final MTextAttributes attributes;

        public Section(String text, MTextAttributes attr) {
            this.text = text;
            this.attributes = attr;
        }

        public String getText() {
            return text;
        }

        public MTextAttributes getAttributes() {
            return attributes;
        }
    }

    private final List<Section> sections = new ArrayList<Section>();
    /**
     * Interning table: each font is stored as both key and value, so a lookup with an equal probe
     * font returns the stored instance.
     */
    private final Map<MFont, MFont> fonts = new HashMap<MFont, MFont>();
    private MFont defaultFont = new MFont("SansSerif", Font.PLAIN, 10);

    public MTextDocument() {
    }

    public MTextDocument(MTextDocument d) {
        for (Section s : d.sections) {
            // New Section objects let edits to the copy's text leave the original alone, while the
            // attribute objects stay shared.
            sections.add(new Section(s.text, s.attributes));
        }
        defaultFont = d.defaultFont;
    }

    public MFont getDefaultFont() {
        return defaultFont;
    }

    public void setDefaultFont(MFont f) {
        // Routing the font through reuseFont makes the default the table's instance for these
        // properties rather than the caller's object.
        defaultFont = reuseFont(f.getFamily(), f.getStyle(), f.getSizeDouble());
    }

    /** Returns the shared instance of the font with these properties. */
    public MFont reuseFont(String family, int style, double size) {
        MFont f = new MFont(family, style, size);
        // Lookup depends on MFont's equality, so a probe with the same family, style and size
        // finds the stored entry if MFont defines equality on them.
        MFont old = fonts.get(f);
        if (old != null) {
            return old;
        }
        fonts.put(f, f);
        return f;
    }

    /** The font that text with these attributes is drawn with. */
    public MFont getAttrFont(MTextAttributes attr) {
        // Null attributes, or attributes without a base font, fall back to the document default.
        return attr != null && attr.getBaseFont() != null ? attr.getBaseFont() : defaultFont;
    }

    public int getSectionCount() {
        return sections.size();
    }

    public Section getSection(int i) {
        return sections.get(i);
    }

    public int getLength() {
        int n = 0;
        for (Section s : sections) {
            n += s.text.length();
        }
        return n;
    }

    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (Section s : sections) {
            sb.append(s.text);
        }
        return sb.toString();
    }

    /** Index of the section holding the character before pos (the first one for pos 0). */
    public int getSectionIndexAt(int pos) {
        int n = 0;
        for (int i = 0; i < sections.size(); i++) {
            n += sections.get(i).text.length();
            // With sections "ab" and "cd", pos 2 stops at index 0 (the character before it is 'b')
            // and pos 3 at index 1; for pos 0 the first non-empty section is chosen, because a
            // leading empty one leaves n at 0.
            if (pos <= n && (pos > 0 || n > 0)) {
                return i;
            }
        }
        // Positions past the end give the last section; an empty document gives -1.
        return sections.size() - 1;
    }

    /** Inserts s at pos with the given attributes, merging with an equal neighbour section. */
    public void insertString(int pos, String s, MTextAttributes attr) {
        int n = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section sec = sections.get(i);
            int len = sec.text.length();
            // Takes the first section whose end reaches pos, so text inserted at a boundary joins
            // the earlier section.
            if (pos <= n + len) {
                int k = pos - n;
                // Identity, not equals: only the same attributes object extends the section in
                // place.
                if (sec.attributes == attr) {
                    sec.text = sec.text.substring(0, k) + s + sec.text.substring(k);
                } else {
                    String tail = sec.text.substring(k);
                    sec.text = sec.text.substring(0, k);
                    sections.add(i + 1, new Section(s, attr));
                    if (tail.length() > 0) {
                        // Splitting "abcd" (A) at 2 with "X" (B) gives "ab" (A), "X" (B), "cd"
                        // (A); a zero-length head is kept as an empty section until remove clears
                        // it.
                        sections.add(i + 2, new Section(tail, sec.attributes));
                    }
                }
                return;
            }
            n += len;
        }
        // Reached when pos is beyond the total length or there are no sections; the text is
        // appended as its own section.
        sections.add(new Section(s, attr));
    }

    /** Removes len characters from pos. */
    public void remove(int pos, int len) {
        String all = getText();
        int end = Math.min(all.length(), pos + len);
        int n = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section sec = sections.get(i);
            // Local cut range within this section, clamped to it; with "abc","def" and
            // remove(2,3), end is 5, so the first cut is 2..3 and the second 0..2, leaving "ab"
            // and "f".
            int a = Math.max(pos - n, 0), b = Math.min(end - n, sec.text.length());
            // n advances by the length before the cut, so later sections are still measured
            // against the original offsets.
            n += sec.text.length();
            if (a < b) {
                sec.text = sec.text.substring(0, a) + sec.text.substring(b);
            }
        }
        // Drops every section emptied here, including any empty ones left earlier by insertString.
        sections.removeIf(s -> s.text.length() == 0);
    }
}
