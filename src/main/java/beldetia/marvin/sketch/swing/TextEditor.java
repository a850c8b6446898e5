package beldetia.marvin.sketch.swing;

/**
 * An object editor that takes typed text.
 */
public interface TextEditor {

    /** Inserts the string at the cursor. */
    void addString(String str);
}
