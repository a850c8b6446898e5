package beldetia.naming.n2s.lex.data;

/**
 * A word of a chemical name.
 */
public class Token {

    private final String text;

    /**
     * The text is kept as given. toString returns it, so token lists print as their words.
     */
    public Token(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        return text;
    }
}
