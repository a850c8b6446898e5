package beldetia.formats.recognizer;

import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.util.StringUtil;

import java.util.StringTokenizer;

public class PeptideRecognizer extends Recognizer {

    private boolean needsMore = true;
    private String format;
    private boolean emptylines = true;

    public PeptideRecognizer(String fmt) {
        this.format = fmt;
    }

    @Override
    public void tryToRecognize(String line, int linenum,
            RecognizerList reclist) {
        // A null line counts as empty, but canBe1LetterPeptide would still throw
        // NullPointerException on it.
        boolean isEmptyLine = (line == null || line.trim().equals(""));
        if (format.equals("peptide")) {
            boolean canbe1letter = canBe1LetterPeptide(line);
            boolean canbe3letter = canBe3LetterPeptide(line);
            // Blank lines stop the search without dropping the peptide formats.
            if (!canbe1letter && !canbe3letter) {
                if (!isEmptyLine) {
                    reclist.remove(format);
                    reclist.remove("peptide:1");
                    reclist.remove("peptide:3");
                }
                needsMore = false;
            } else if (canbe3letter && line.length() >= 6) {
                reclist.removeAllExcept("peptide:3");
                needsMore = false;
            }
        } else if (format.equals("peptide:1")) {
            if (!canBe1LetterPeptide(line)) {
                if (!isEmptyLine) {
                    reclist.remove(format);
                    needsMore = false;
                }
            } else {
                // On the last line, text that also fits 3-letter form is left to "peptide:3".
                if (canBe3LetterPeptide(line) && isLastLine()) {
                    reclist.remove("peptide:1");
                }
                reclist.remove("peptide");
            }

        } else if (format.equals("peptide:3")) {
            if (!isEmptyLine && !canBe3LetterPeptide(line)) {
                reclist.remove(format);
                needsMore = false;
            } else if (!isEmptyLine && line.length() >= 6) {
                reclist.removeAllExcept("peptide:3");
                needsMore = false;
            } else if (!isEmptyLine) {
                reclist.remove("peptide");
            }
        }
        // Becomes false as soon as any line has content; a file made only of blank lines drops the
        // 1-letter and generic peptide formats.
        emptylines &= isEmptyLine;
        if (this.isLastLine() && emptylines) {
            reclist.remove("peptide:1");
            reclist.remove("peptide");
        }

        // Stops asking for lines after the fifth.
        if (linenum > 5) {
            //we give up
            needsMore = false;
        }
    }

    @Override
    public boolean needsMore() {
        return needsMore;
    }

    /**
     * Checks wheter the given string looks like a 1-letter peptide.
     * 
     * @param s  the string/line to check for
     * @return  true if the string can express a peptide in 1-letter format,
     *              false otherwise
     */
    public static boolean canBe1LetterPeptide(String s) {
        // Custom amino acids are removed; everything else has to be
        // uppercase alphabetic.
        boolean canBePeptide = (!containsInvalidPeptideChar(s) && isCustomAAPatternValid(s));
        if (canBePeptide) {
            s = removeCustomAAs(s);
            // After custom residues are removed, the rest must already be all uppercase, so
            // "AlaGly" fails here.
            String uc = s.toUpperCase();
            canBePeptide = uc.equals(s);
        }

        if (canBePeptide && isNumberSequence(s)) {
            // It should be alphabetic as per above. So it should not contain
            // the x, b, j, u, o, z and number chars.
            int xIdx = s.indexOf("X");
            int leftParen = s.indexOf("(");
            int rightParen = s.indexOf(")");
            // An X must come before any parenthesis. Parentheses without an X, or letters that are
            // not standard 1-letter codes, reject the line.
            if (xIdx <= leftParen && xIdx <= rightParen) {
                if (xIdx < 0 && (leftParen >= 0 || rightParen >= 0)) {
                    canBePeptide = false;
                } else if (xIdx < 0 && leftParen < 0 && rightParen < 0) {
                    String nonAcids = "XBJUOZxbjuoz1234567890";
                    for (int i = 0; i < s.length() && canBePeptide; i++) {
                        char c = s.charAt(i);
                        if (c != '-') {
                            canBePeptide = nonAcids.indexOf(c) < 0;
                        }
                    }
                }
            } else {
                canBePeptide = false;
            }
        }

        return canBePeptide;
    }

    /**
     * Simple test to differentiate one expecting 1- or 3-letter formats.
     * 
     * @param header  the first (few) line(s) in a text file (concatenated)
     * @return  peptideFormat:= "peptide:1" or peptideFormat:="peptide:3"
     *            depending on the length of the first line being a multiple
     *            of three and containing lowercase letters - defaults to one
     *            letter format
     */
    public static String guessPeptideFormat(String header) {
        String format = "peptide:1"; // default
        header = header.trim();
        int fnlIdx = header.indexOf('\n');
        if (fnlIdx >= 0)
            header = header.substring(0, fnlIdx);
        // Up to three characters always means 1-letter. Otherwise a length divisible by three with
        // some lowercase, such as "AlaGlyVal" (9), means 3-letter.
        if (header.length() > 3) {
            header = removeCustomAAs(header);
            if (header.length() % 3 == 0) { // length divisible by three -> may be three letter
                if (!header.toUpperCase().equals(header)) {
                    format = "peptide:3";
                } else {
                    format = "peptide:1";
                }
            } else {
                format = "peptide:1";
            }
        }
        return format;
    }

    /**
     * An initial check for the correct custom/modified amino acid token use in
     * the given string. Should be equally valid for 1- and 3-letter peptides.
     * Custom amino acids are supposed to be single uppercase X followed by
     * parentheses.
     * 
     * @param s  the sequence string to check
     * @return  true if custom amino acid format is acceptable
     */
    private static boolean isCustomAAPatternValid(String s) {
        // Check const patterns.
        int xIdx = s.indexOf('X');
        // Parentheses are only allowed when an X is present.
        boolean areValidCAAs = (xIdx >= 0 || s.indexOf('(') < 0 && s.indexOf(')') < 0);
        if (areValidCAAs)
            areValidCAAs = isNumberSequence(s);
        // Check parens.
        int parenIncr = 0;
        for (int i = 0; i < s.length() && areValidCAAs; i++) {
            if (s.charAt(i) == '(')
                parenIncr++;
            else if (s.charAt(i) == ')')
                parenIncr--;
            // Parentheses may not nest or close before they open, so "X((A))" is rejected.
            areValidCAAs = (parenIncr >= 0 && parenIncr < 2);
        }
        // Verify surroundings of 'X's.
        while (areValidCAAs && xIdx >= 0 && xIdx < s.length() - 1) {
            char next = s.charAt(xIdx + 1);
            areValidCAAs = (next == '(');
            s = s.substring(xIdx + 1);
            xIdx = s.indexOf('X');
        }
        // NB: currently validity of custom amino acids is not checked, they
        // just need to be surrounded by parens.

        return areValidCAAs;
    }

    private static boolean isNumberSequence(String s) {
        // true if s contains no digits
        boolean numSeq = true;
        // Digits are only checked when one kind of parenthesis is missing, and only in the first
        // 100 characters.
        if (s.indexOf('(') < 0 || s.indexOf(')') < 0) {
            int sMaxLength = s.length() > 100 ? 100 : s.length();
            String nums = "0123456789";
            for (int i = 0; i < sMaxLength && numSeq; i++) {
                numSeq = nums.indexOf(s.charAt(i)) < 0;
            }
        }
        return numSeq;
    }

    /**
     * Tests whether s contains any characters that could clearly be quite
     * suprious for the corresponding formats.
     * 
     * @param s  the string to test
     * @return  true if the first 100 or less chars of s contain *any garbage*
     */
    private static boolean containsInvalidPeptideChar(String s) {
        boolean containsInvalidChar = false;
        int sMaxLength = s.length() > 100 ? 100 : s.length();
        String invalidChars = "@#$!%^&*[]+|\\/\"'`.,?~=:;";
        String validNonAlphabetic = "()-";
        for (int i = 0; i < sMaxLength && !containsInvalidChar; i++) {
            char c = s.charAt(i);
            containsInvalidChar |= invalidChars.indexOf(c) >= 0;
            // Anything other than a letter or one of "()-" counts as invalid, for example spaces
            // and digits.
            containsInvalidChar |= !Character.isLetter(c) && validNonAlphabetic.indexOf(c) < 0;
        }
        return containsInvalidChar;
    }

    /**
     * Test whether the string s looks like a peptide in 3-letter format,
     * expecting mixed case utterances (standard 3 letter notation is
     * capitalized). Parens are used for custom amino acids.
     * 
     * @param s  the string/line to check
     * @result  true if s can be str standard/custom 3-letter peptide format
     * @see beldetia.marvin.io.formats.peptide.AminoAcidSource
     */
    public static boolean canBe3LetterPeptide(String s) {
        if (s == null || s.trim().equals(""))
            return false;

        boolean canBeAA = !containsInvalidPeptideChar(s) && isCustomAAPatternValid(s) && isNumberSequence(s);
        // only the first token of the line is checked
        StringTokenizer st = new StringTokenizer(s, " \t\n");
        // Only the first whitespace-separated token is checked. The character test above already
        // rejects spaces, so a spaced line fails anyway.
        s = st.nextToken().trim();

        // NB: standard 3-letter biologicals can also be terminated with -H or
        // -OH: H-Lys-Gly-Ala-OH. As the AminoAcidSource dictionary is
        // substring-checked, we delete these parts first

        if (s.startsWith("H-"))
            s = s.substring(2);
        else if (s.startsWith("OH-"))
            s = s.substring(3);
        if (s.endsWith("-H"))
            s = s.substring(0, s.length() - 2);
        else if (s.endsWith("-OH"))
            s = s.substring(0, s.length() - 3);

        if (canBeAA && s != null && s.length() > 2) {
            s = StringUtil.replaceAll(removeCustomAAs(s), "-", ""); // residues may be joined by hyphens
            if (isCorrect3LetterFormat(s)) {
                AminoAcidSource aas = AminoAcidSource.getInstance();
                String[] acids = aas.getImportNamesWithThreeLetters();
                // After chunking, every known 3-letter name is removed; the line passes only when
                // nothing is left, for example "AlaGly" becomes "".
                canBeAA = s.length() % 3 == 0;
                if (canBeAA) {
                    for (int i = 0; i < acids.length; i++) {
                        if (!(acids[i].equals("H") || acids[i].equals("OH")))
                            s = StringUtil.replaceAll(s, acids[i], "");
                    }
                }
            }
            canBeAA = s.equals("");
        } else {
            canBeAA = false;
        }
        return canBeAA;
    }

    private static boolean isCorrect3LetterFormat(String s) {
        boolean isCorrect = (s.length() > 2);
        if (isCorrect) {
            // Shape of a correct truncated s: AaaBbb..., each chunk being a
            // caps followed by two lcs
            int ucIdx = 0;
            // Looks for the last uppercase letter after index 0. The part before it must split
            // into capital-small-small chunks, so "AlaGlyVal" checks "AlaGly".
            for (int i = s.length() - 1; i > 0 && ucIdx == 0; i--) {
                if (Character.isUpperCase(s.charAt(i)))
                    ucIdx = i;
            }
            s = s.substring(0, ucIdx); // cut before the last uppercase letter
            isCorrect = (s.length() % 3 == 0);
            while (s.length() > 2 && isCorrect) {
                String chunk = s.substring(0, 3);
                isCorrect = Character.isUpperCase(chunk.charAt(0)) && Character.isLowerCase(chunk.charAt(1))
                        && Character.isLowerCase(chunk.charAt(2));
                s = s.substring(3);
            }
        }

        return isCorrect;
    }

    /***
     * Removes custom acids from the given sequence.
     * @param p
     *            sequence *part* to simplify
     * @return p wo any char that occurs in bona fide parens.
     */
    private static String removeCustomAAs(String p) {

        // Deal w/ last significant chars: either closing paren - accept - or
        // starting paren - reject - has to follow
        int lastClosingParen = p.lastIndexOf(')');
        int lastStartParen = p.lastIndexOf('(');
        String tp = p;
        // A '(' that is never closed cuts the text before it, dropping the character just before
        // the '(' as well.
        if (lastStartParen >= 0 && lastClosingParen < lastStartParen)
            tp = tp.substring(0, Math.max(0, lastStartParen - 1));
        
        int spIdx = tp.indexOf('(');
        int epIdx = spIdx >= 0 ? tp.indexOf(')', spIdx) : -1;
        // Deletes everything from each '(' to the next ')', so "AX(me)G" becomes "AXG" and then
        // "AG" once X is stripped.
        while (spIdx >= 0 && epIdx >= 0) {
            String ss = tp.substring(0, spIdx);
            String es = tp.substring(epIdx + 1);
            tp = ss + es;
            spIdx = tp.indexOf('(');
            epIdx = spIdx >= 0 ? tp.indexOf(')', spIdx) : -1;
        }
        tp = StringUtil.replaceAll(tp, "X", ""); // strip out custom AA's
        return tp;

    }
}
