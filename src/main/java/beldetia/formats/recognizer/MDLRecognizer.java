package beldetia.formats.recognizer;

/**
 * Recognizes the MDL formats: mol, sdf, rxn, rgf, their V3000 variants
 * and the cs* variants.
 */
public class MDLRecognizer extends Recognizer {

    /**
     * Compared by equals in each branch, so the same code checks a different format depending on
     * the instance.
     */
    private String format;                 // mol | rxn | csmol | csrxn | cssdf...
    private boolean needsMore = true;
    private boolean rxnfile = false;
    private boolean rgfile = false;
    private boolean line4IsMDLCounts = false;

    public MDLRecognizer(String fmt) {
        format = fmt;
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (linenum == 1) {
            line4IsMDLCounts = false;
        }
        if (linenum == 4) {
            if (isMDLCountsLine(line)) {
                line4IsMDLCounts = true;
            }
        }

        if (isLastLine()) {
            if (format.equals("mol") || format.equals("csmol") || format.equals("csmdl")) {
                if (linenum < 5 || !line4IsMDLCounts) {
                    reclist.remove(format);
                    return;
                }
            } else if (format.equals("mol:V3")) {
                if (linenum < 10 || !line4IsMDLCounts) {
                    reclist.remove(format);
                    return;
                }
            } else if (format.equals("sdf") || format.equals("cssdf")) {
                if (linenum < 6 || !line4IsMDLCounts) {
                    reclist.remove(format);
                    return;
                }
            } else if (format.equals("sdf:V3") || format.equals("cssdf")) {
                if (linenum < 11 || !line4IsMDLCounts) {
                    reclist.remove(format);
                    return;
                }
            } else if (format.equals("rgf") || format.equals("csrgf")) {
                if (linenum < 11) {
                    reclist.remove(format);
                    return;
                }
            } else if (format.equals("rxn") || format.equals("csrxn")) {
                if (linenum < 17) {
                    reclist.remove(format);
                    return;
                }
            } else if (format.equals("rxn:V3")) {
                // at least 20 lines are needed for a smallest possible V3000 rxn file
                if (linenum < 20) {
                    reclist.remove(format);
                    return;
                }
            }
        }

        if (linenum == 1) {
            int l = line.length();
            // "$RXN V3000" must be tested first because "$RXN" is also its prefix.
            if (line.startsWith("$RXN V3000")) {
                reclist.removeAllExcept("rxn:V3");
                rxnfile = true;
                noMoreNeeded();
            } else if (line.startsWith("$RXN")) {
                reclist.removeAllExcept("rxn");
                rxnfile = true;
                noMoreNeeded();
            } else if (format.equals("rxn") || format.equals("rxn:V3") || format.equals("csrxn")) {
                reclist.remove("rxn");
                reclist.remove("rxn:V3");
                reclist.remove("csrxn");
                noMoreNeeded();
            }
            // $MDL REV or $MDL  REV
            if (((l >= 8 && line.substring(0, 8).equals("$MDL REV"))) ||
                    (l >= 9 && line.substring(0, 9).equals("$MDL  REV"))) {
                reclist.removeAllExcept("rgf csrgf");
                rgfile = true;
                noMoreNeeded();
            } else {
                reclist.remove("rgf");
                reclist.remove("csrgf");
            }

            // An SD data-field header on the very first line settles on sdf or cssdf.
            if (canBeSDFLine(line)) {           // a >  <FORMALCHARGE> line
                if (format.equals("sdf") || format.equals("cssdf")) {
                    reclist.removeAllExcept("sdf cssdf");
                    noMoreNeeded();
                }
            }
        } else if (linenum == 4) {
            if (!rxnfile && !rgfile) {
                if (format.equals("mol") || format.equals("mol:V3") ||
                        format.equals("csmol") ||
                        format.equals("sdf") || format.equals("sdf:V3") ||
                        format.equals("cssdf")) {
                    if (line4IsMDLCounts) {
                        if (isMDLV3CountsLine(line)) {
                            // mdl v3
                            reclist.remove("mol");
                            reclist.remove("sdf");
                            reclist.remove("csmol");
                            reclist.remove("csmdl");
                            reclist.remove("cssdf");
                        } else {
                            // mdl v2
                            reclist.remove("mol:V3");
                            reclist.remove("sdf:V3");
                        }
                    } else {
                        reclist.remove("mol");
                        reclist.remove("mol:V3");
                        reclist.remove("csmol");
                        reclist.remove("csmdl");
                        reclist.remove("sdf");
                        reclist.remove("sdf:V3");
                        reclist.remove("cssdf");
                        noMoreNeeded();
                    }
                }
            }
        } else if (!rxnfile && !rgfile && linenum == 5 &&
                (line.length() == 10 || line.length() == 14)) {
            // a line of 10 or 14 characters right after the counts line
            // indicates the csmol / cssdf formats
            if (format.equals("csmol") || format.equals("cssdf")) {
                reclist.removeAllExcept("csmol cssdf");
                noMoreNeeded();
            }
        }
        // Checked on every line this method receives, so an SD record separator at any of them
        // settles the format.
        if (line.equals("$$$$")) {
            if (format.equals("sdf") || format.equals("cssdf")) {
                reclist.removeAllExcept("sdf cssdf");
                noMoreNeeded();
            }
        }
        if (linenum > 12) {
            noMoreNeeded();
            reclist.removeAllExcept(
                    "mol mol:V3 csmol csmdl sdf sdf:V3 cssdf " +
                            "rxn rxn:V3 csrxn rgf csrgf csmdl");
        }
    }

    private void noMoreNeeded() {
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }

    static boolean isMDLCountsLine(String s) {
        // both leading 3-character count fields have to be accepted as numbers
        if (s.length() >= 6) {
            // Reads the 3-character fields at offsets 0 and 3, and the line counts only when the
            // bitwise AND of the two results is non-zero.
            int align1 = RecognizerUtil.checkPositiveInteger(s, 0, 3);
            int align2 = RecognizerUtil.checkPositiveInteger(s, 3, 3);
            if ((align1 & align2) != 0)
                return true;
        }
        return false;
    }

    private static boolean isMDLV3CountsLine(String s) {
        // At least 39 characters are required so that substring(34, 39) stays in range.
        if (s.length() >= 39 && s.substring(34, 39).equals("V3000"))
            return true;
        return false;
    }

    /**
     * Accepts a data-field header: ">  <", then a name starting with a letter and continuing with
     * letters, digits, '_', '.' or '-', then '>' followed by nothing or a space; ">
     * <FORMALCHARGE>" passes and ">  <NAME>x" fails.
     */
    private static boolean canBeSDFLine(String s) {
        char c;
        if (s.startsWith(">  <")) {
            c = s.charAt(4);
            if (!Character.isLetter(c)) {
                return false;
            }
            int i = 5;
            for (; i < s.length(); i++) {
                c = s.charAt(i);
                boolean valid = Character.isLetterOrDigit(c) || c == '_' ||
                        c == '.' || c == '-';
                if (valid)
                    continue;
                if (c != '>')
                    return false;
                break;
            }
            if (i < s.length() - 1 && s.charAt(i + 1) != ' ')
                return false;
            return true;
        }
        return false;
    }
}
