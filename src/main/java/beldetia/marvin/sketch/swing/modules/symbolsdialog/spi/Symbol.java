/*
 * Holds one insertable character as a font family, a code point and a source, and converts lists
 * of them to and from comma-separated text. getDefaults builds the built-in set in the default
 * font. parseSymbols and formatSymbols read and write the font:code form; the source is not
 * written, and the caller supplies it when reading. Equality and hash use only the font and the
 * code point, so the same character from different sources counts as one.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A character of a font to insert into text boxes. Symbols are written as "font:code", for
 * example "Symbol:945", separated by commas.
 */
public final class Symbol {

    /** Where a symbol comes from. */
    public enum Source { DEFAULT, PARAMETER, USER }

    /**
     * Used for the built-in defaults and for entries that give a code without a font.
     */
    private static final String DEFAULT_FONT = "SansSerif";

    /** Greek letters, arrows and math signs offered when nothing else is. */
    private static final int[] DEFAULT_CHARACTERS = {
        0x3b1, 0x3b2, 0x3b3, 0x3b4, 0x3b5, 0x3bb, 0x3bc, 0x3c0, 0x3c3, 0x3c9, 0x394, 0x3a9,
        0xb0, 0xb1, 0xd7, 0x2192, 0x2190, 0x21cc, 0x2260, 0x2264, 0x2265, 0x221e, 0x2022, 0x2021
    };

    private final String fontFamily;
    private final int character;
    private final Source source;

    public Symbol(String fontFamily, int character, Source source) {
        this.fontFamily = fontFamily;
        this.character = character;
        this.source = source;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getCharacter() {
        return character;
    }

    public Source getSource() {
        return source;
    }

    /** The text of one code point. */
    public static String newString(int codePoint) {
        // Character.toChars throws IllegalArgumentException for a value that is not a valid code
        // point.
        return new String(Character.toChars(codePoint));
    }

    public static Collection<Symbol> getDefaults() {
        List<Symbol> r = new ArrayList<Symbol>();
        for (int c : DEFAULT_CHARACTERS) {
            r.add(new Symbol(DEFAULT_FONT, c, Source.DEFAULT));
        }
        return r;
    }

    /**
     * Reads symbols written by formatSymbols; entries that cannot be read are left out.
     */
    public static Symbol[] parseSymbols(String s, Source source) {
        List<Symbol> r = new ArrayList<Symbol>();
        for (String item : s.split(",")) {
            // Splitting at the last colon lets a font name contain colons itself.
            int i = item.lastIndexOf(':');
            try {
                // With i == 0, as in ":945", control falls to the else branch, where parsing the
                // whole entry fails and it is dropped; blank entries, such as the one between
                // ",,", are skipped.
                if (i > 0) {
                    // Example: " Symbol : 945" gives font "Symbol" and code 945 after trimming.
                    r.add(new Symbol(item.substring(0, i).trim(), Integer.parseInt(item.substring(i + 1).trim()), source));
                } else if (item.trim().length() > 0) {
                    r.add(new Symbol(DEFAULT_FONT, Integer.parseInt(item.trim()), source));
                }
            } catch (NumberFormatException e) {
                // left out
            }
        }
        return r.toArray(new Symbol[r.size()]);
    }

    public static String formatSymbols(Symbol[] symbols) {
        StringBuilder sb = new StringBuilder();
        for (Symbol s : Arrays.asList(symbols)) {
            // Example: two symbols give "Symbol:945,SansSerif:8594", with no spaces, which
            // parseSymbols reads back.
            sb.append(sb.length() > 0 ? "," : "").append(s.fontFamily).append(':').append(s.character);
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        // The source is ignored, so a USER symbol and a DEFAULT symbol with the same font and
        // character are equal; fontFamily must not be null here or in hashCode.
        return o instanceof Symbol && ((Symbol) o).character == character
            && ((Symbol) o).fontFamily.equals(fontFamily);
    }

    public int hashCode() {
        // Uses the same two fields as equals, so equal symbols share a hash.
        return fontFamily.hashCode() * 31 + character;
    }

    public String toString() {
        // Example: code 945 in the Symbol font ends in "(Symbol, U+3B1)".
        return newString(character) + " (" + fontFamily + ", U+" + Integer.toHexString(character).toUpperCase() + ")";
    }
}
