package beldetia.formats.recognizer;

import java.util.regex.Pattern;

/**
 * This recognizer class tries to recognize smiles or compatible ones.
 *
 */
public class SMILESRecognizer extends Recognizer
{
    private boolean needsMore = true;
    private int numCommentLines = 0;
    private static Pattern pipePattern = null;
    /**
     * Lookup table indexed by character code; characters of 256 or above are treated as disallowed
     * by canBeSMARTS.
     */
    private static final boolean[] CAN_BE_IN_BRACKETLESS_SMARTS;

    static
    {
        boolean[] inBlSMARTS = new boolean[256];
        for (int i = 0; i < 256; i++)
        {
            if ("aAbBrcClnNoOpPsSIF0123456789.%\\/-=#:~!@?;()*,&".indexOf(i) >= 0)
                inBlSMARTS[i] = true;
            if (i == 10 || i == 13) // line feed and carriage return
                inBlSMARTS[i] = true;
        }
        CAN_BE_IN_BRACKETLESS_SMARTS = inBlSMARTS;
    }

    private String format;

    /**
     * Constructs a Smiles recognizer that recognizes smiles or compatible ones
     * in the given ordering.
     */
    public SMILESRecognizer(String fmt)
    {
        format = fmt;
    }

    /**
     *  Narrows the set of possible formats to be tried further
     *  by trying to recognize the current record as smiles or compatible file format,
     *  observing the line by line.
     *
     *  @param line the line to be analyzed
     *  @param linenum the line number, starting with 1
     *  @param reclist the set of recognizers to be narrowed
     */
    public void tryToRecognize(String line, int linenum, RecognizerList reclist)
    {
        // Empty lines and '#' lines are skipped before anything else, so the counting step below
        // never sees a comment line.
        if (line.length() == 0 || isComment(line)) return;

        // A line carrying a |...| field is taken as conclusive for cxsmiles.
        if (isCxSMILESLine(line))
        {
            reclist.removeAllExcept("cxsmiles");
            return;
        }

        if (isComment(line)) numCommentLines++;

        if ((format.equals("smiles") || format.equals("cxsmiles")) && (!canBeSMILES(line)))
        {
            reclist.remove("smiles");
            reclist.remove("cxsmiles");
            needsMore = false;
        }
        else if ((format.equals("smarts") || format.equals("cxsmarts")) && (!canBeSMARTS(line)))
        {
            reclist.remove("smarts");
            reclist.remove("cxsmarts");
            needsMore = false;
        }

        // Stops after about five non-comment lines when nothing has been rejected.
        if (linenum - numCommentLines > 5) needsMore = false;
    }

    public boolean needsMore()
    {
        return needsMore;
    }

    /**
     *  Returns true if the given string can be a smiles
     *  string. A string is a smiles string if it begins with a token and
     *  there are no tokens putting in the middle which can be used in smarts
     *  strings but not in simple smiles strings.
     *
     *  @param s the string to be analyzed
     */
    public static boolean canBeSMILES(String s)
    {
        // Acceptance requires passing canBeSMARTS first; then, before the first blank or tab, any
        // of ~ , $ & ! ; marks SMARTS-only syntax.
        if (isComment(s)) return true;

        if (canBeSMARTS(s))
        {
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if ((c == (char)32) || (c == (char)9)) return true;
                if ("~,$&!;".indexOf(c) >= 0) return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Returns true if the given string can be a smarts string by some means.
     *
     * @param s the string to be analyzed
     */
    public static boolean canBeSMARTS(String s)
    {
        if (isComment(s)) return true;

        // Only the part before the first blank or tab is checked; starting at index 1 keeps a
        // leading blank. Example: "CCO ethanol" checks "CCO".
        for (int i = 1; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ((c == (char)32) || (c == (char)9))
            {
                s = s.substring(0, i);
                break;
            }
        }
        if (s.endsWith(",")) return false;

        int dollar = s.indexOf('$');
        if (dollar >= 0)
        {
            // A '$' is valid only as the start of "$(", and then the rest of the string is
            // accepted unchecked.
            return dollar < s.length() - 1 && s.charAt(dollar + 1) == '(';
        }

        if (s.length() > 0)
        {
            char first = s.charAt(0);
            // A leading digit can never start a valid string here.
            if ((first >= '0') && (first <= '9'))
            {
                return false;
            }
        }
        if (isInteger(s)) return false;

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '[')
            {
            	// Each bracketed atom is cut out whole; an unclosed or nested '[' rejects.
            	// Example: "C[NH3+]C" becomes "CC".
            	int b2 = s.indexOf(']', i + 1);
            	int b3 = s.indexOf('[', i + 1);
                // A stray ']' outside any bracket rejects.
                if (b2 < 0 || b3 >= 0 && b3 < b2) return false;
                s = s.substring(0, i).concat(s.substring(b2 + 1));
                i--;
            }
            else if (c == ']')
            {
                return false;
            }
        }

        int irxn1 = s.indexOf('>');
        int irxn2 = s.indexOf('>', irxn1 + 1);
        int irxn3 = s.indexOf('>', irxn2 + 1);

        if (irxn1 >= 0 && irxn2 >= 0 && irxn3 < 0)
        {
            // Exactly two '>' characters: a reaction, checked without its '>' separators.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (c == '>') continue;
                else
                if (c == '+')
                    c = '.';
                sb.append(c);
            }
            s = sb.toString();
        }

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c < 0 || c >= CAN_BE_IN_BRACKETLESS_SMARTS.length ||
                !CAN_BE_IN_BRACKETLESS_SMARTS[c])
            {
                // A bare 'H' is accepted only in the positions canBeSMILESWithBadHydrogenAt
                // allows.
                if ((c == 'H') && canBeSMILESWithBadHydrogenAt(s, i)) continue;
                return false;
            }
            else if ("rl".indexOf(c) >= 0)
            {
                // 'r' and 'l' are allowed only as the second letter of Br and Cl.
                if (i == 0) return false;
                char cc = s.charAt(i - 1);
                if ((cc != 'B') && (c == 'r') ||
                    (cc != 'C') && (c == 'l')) return false;
            }
        }

        return true;
    }

    /**
     *  Returns true if the line is a comment line.
     *  Comment lines start with '#'.
     *  @param s the line of the file
     */
    public static boolean isComment(String s)
    {
        return s.startsWith("#");
    }

    /**
     * Accepts 'H' only as "(H)", as ")H." or as a trailing ")H".
     */
    private static boolean canBeSMILESWithBadHydrogenAt(String s, int i)
    {
        if ((s.charAt(i) != 'H') || (i == 0)) return false;
        if (i < s.length() - 1)
        {
            if ((s.charAt(i - 1) == '(') &&
                (s.charAt(i + 1) == ')')) return true;
            if ((s.charAt(i - 1) == ')') &&
                (s.charAt(i + 1) == '.')) return true;
        }
        if ((i == s.length() - 1) &&
            (s.charAt(i - 1) == ')')) return true;
        return false;
    }

    private static boolean isInteger(String line)
    {
        String s = line.trim();
        if (s.startsWith("-") || s.startsWith("+")) s = s.substring(1);
        if (s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if ((c < '0') || (c > '9')) return false;
        }
        return true;
    }

    /**
     * Returns whether the given string contains the CXSMILES |...| field.
     *
     * @param s a source line of the file
     */
    public static boolean isCxSMILESLine(String s)
    {
        // Compiled lazily on first use; the pattern needs a blank before the opening '|' and a
        // blank or end of line after the closing one, and a leading '<' fails.
        if (pipePattern == null) pipePattern = Pattern.compile("[^<][^\\|]*\\s\\|.*\\|(\\s[^\\|]*|$)");
        return pipePattern.matcher(s).matches();
    }
}
