package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/**
 * Splits a chemical name into its words.
 */
public class NameLexer {

    /**
     * @param caseSensitive false: the words are lower-cased
     * @throws IllegalArgumentException if the name has no letter
     */
    public static ArrayList<Token> parse(String name, boolean caseSensitive) {
        // A name without any letter, such as "123-45", is rejected. A null name throws
        // NullPointerException.
        if (!name.matches(".*\\p{L}.*")) {
            throw new IllegalArgumentException("Not a name: " + name);
        }
        ArrayList<Token> tokens = new ArrayList<Token>();
        // The name is split on spaces only, and the trim leaves no empty words. Tabs stay inside
        // words.
        for (String w : name.trim().split(" +")) {
            tokens.add(new Token(caseSensitive ? w : w.toLowerCase()));
        }
        return tokens;
    }
}
