/*
 * Finds the Mol2 section header "@<TRIPOS>MOLECULE" in any letter case. Comment lines starting
 * with '#' and blank lines are skipped, and any other line drops "mol2".
 */
package beldetia.formats.recognizer;

public class Mol2Recognizer extends Recognizer {

    private boolean needsMore = true;

    public Mol2Recognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        int l = line.length();
        // The length test keeps substring(0, 17) in range for short lines.
        if (l >= 17 && line.substring(0, 17).toLowerCase().equals("@<tripos>molecule")) {
            reclist.removeAllExcept("mol2");
            needsMore = false;
        } else if (!line.startsWith("#") && line.trim().length() != 0) {
            reclist.remove("mol2");
            needsMore = false;
        }
    }

    public boolean needsMore() {
        return needsMore;
    }
}
