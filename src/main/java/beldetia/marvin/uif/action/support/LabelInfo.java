/*
 * Splits a label into its shown text and its mnemonic position, and writes both into an action's
 * values.
 */
package beldetia.marvin.uif.action.support;

import javax.swing.Action;

/**
 * A label with an optional mnemonic, written with '&amp;' before the mnemonic letter
 * (for example "&amp;Add").
 */
public class LabelInfo {

    private final String text;
    private final int mnemonicIndex;

    private LabelInfo(String text, int mnemonicIndex) {
        this.text = text;
        this.mnemonicIndex = mnemonicIndex;
    }

    public static LabelInfo parse(String label) {
        // Only the first '&' counts. A trailing '&' is kept as text and gives no mnemonic, so
        // "Save&" stays unchanged, while "&Add" becomes "Add" with index 0.
        int i = label.indexOf('&');
        if (i >= 0 && i < label.length() - 1) {
            return new LabelInfo(label.substring(0, i) + label.substring(i + 1), i);
        }
        return new LabelInfo(label, -1);
    }

    public String getText() {
        return text;
    }

    public int getMnemonic() {
        // The letter that followed the removed '&' is upper-cased, so "E&xit" gives text "Exit",
        // index 1 and 'X'. With no mnemonic the result is 0.
        return mnemonicIndex >= 0 ? Character.toUpperCase(text.charAt(mnemonicIndex)) : 0;
    }

    public static void configure(Action action, String label) {
        parse(label).configure(action);
    }

    public void configure(Action action) {
        action.putValue(Action.NAME, text);
        // Without a mnemonic only the name is written, and any mnemonic keys the action already
        // holds are left as they are.
        if (mnemonicIndex >= 0) {
            action.putValue(Action.MNEMONIC_KEY, Integer.valueOf(getMnemonic()));
            action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, Integer.valueOf(mnemonicIndex));
        }
    }
}
