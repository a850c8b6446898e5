/*
 * Checks each text line against a DNA or RNA alphabet, chosen by the format name, and drops that
 * format from the candidate list at the first line holding any other character. Matching is
 * case-sensitive, so "acgt" fails. An empty line passes because nothing is left to reject.
 */
package beldetia.formats.recognizer;

import beldetia.util.StringUtil;

public class NucleicAcidRecognizer extends Recognizer {

    private boolean needsMore = true;
    private String format;

    public NucleicAcidRecognizer(String fmt) {
        this.format = fmt;
    }

    @Override
    public void tryToRecognize(String line, int linenum,
            RecognizerList reclist) {
        if (format.equals("rna")) {
            if (!canBeRNASequence(line)) {
                reclist.remove(format);
                needsMore = false;
            }
        } else if (format.equals("dna")) {
            if (!canBeDNASequence(line)) {
                reclist.remove(format);
                needsMore = false;
            }
        }
        if (linenum > 5) {
            //give up
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Strips T, A, C and G in turn and accepts only if nothing remains, so "ACGU" fails on the U.
     * The loop ends early once the line is empty.
     */
    public static boolean canBeDNASequence(String line) {
        String[] dnaTokens = { "T", "A", "C", "G" };
        for (int i = 0; i < dnaTokens.length && line.length() > 0; i++) {
            line = StringUtil.replaceAll(line, dnaTokens[i], "");
        }
        return line.length() == 0;
    }

    public static boolean canBeRNASequence(String line) {
        String[] rnaTokens = { "U", "A", "C", "G" };
        for (int i = 0; i < rnaTokens.length && line.length() > 0; i++) {
            line = StringUtil.replaceAll(line, rnaTokens[i], "");
        }
        return line.length() == 0;
    }
}
