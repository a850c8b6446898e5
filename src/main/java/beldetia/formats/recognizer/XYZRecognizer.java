/*
 * Recognizes XYZ coordinate files one line at a time: an atom-count line, a free-text line, then
 * atom lines made of an element symbol and three real numbers. tryToRecognize tracks where the
 * current record starts in the file, so a record that follows another is checked from its own
 * first line. The first atom line decides the outcome: it either keeps only "xyz" in the list or
 * removes it.
 */
package beldetia.formats.recognizer;

import beldetia.struc.MolAtom;

/**
 * XYZ file format recognizer
 *
 */
public class XYZRecognizer extends Recognizer
{
    private boolean needsMore = true;
    private int atomCount;
    private boolean line1Comment = false;

    /**
     * File line number of the current record's first line. It moves past an initial "#" line and
     * past each finished record.
     */
    private int firstLineInRecord = 1;

    /**
     * Constructs an XYZ recognizer
     */
    public XYZRecognizer(String fmt)
    {}

    /** {@inheritDoc} */
    public void tryToRecognize(String line, int linenum, RecognizerList reclist)
    {
        if (isLastLine() && (linenum < 2)) reclist.remove("xyz");

        if ((linenum == 1) && line.startsWith("#"))
        {
            line1Comment = true;
            firstLineInRecord++;
            return;
        }

        linenum -= firstLineInRecord - 1;
        if (linenum == atomCount + 3)
        {
            firstLineInRecord += atomCount + 2;
            linenum -= atomCount + 2;
        }

        if (linenum == 1)
        {
            if (isXYZCountLine(line))
            {
                atomCount = Integer.parseInt(line.trim());
            }
            else if (! isXYZAtomLine(line))
            {
                reclist.remove("xyz");
                needsMore = false;
            }
        }
        else if (linenum >= 3)
        {
            if (isXYZAtomLine(line))
            {
                reclist.removeAllExcept("xyz");
            }
            else
            {
                reclist.remove("xyz");
            }
            needsMore = false;
        }
    }

    /**
     * Returns true if there will be still need for recognizing.
     */
    public boolean needsMore()
    {
        return needsMore;
    }

    /**
     * Returns whether line is an Xyz count line.
     */
    public static boolean isXYZCountLine(String line)
    {
        try
        {
            int n = Integer.parseInt(line.trim());
            // A count of zero or below is not a count line.
            return n > 0;
        }
        catch (NumberFormatException ex)
        {
            return false;
        }
    }

    /**
     * Returns whether line is an Xyz atom line.
     */
    public static boolean isXYZAtomLine(String line)
    {
        int i;

        if ((i = findNonWS(line, 0)) < 0) return false;

        int j = i;
        for (j = i + 1; j < line.length(); j++)
        {
            char c = line.charAt(j);
            if (c < 'a' || c > 'z') break;
        }

        if (i < line.length())
        {
            // Capitalizes the first letter and keeps any lowercase letters after it, so "cl"
            // becomes "Cl". MolAtom.numOf giving 0 rejects the line.
            String s = line.substring(i, i + 1).toUpperCase() + line.substring(i + 1, j);
        	
            int atno = MolAtom.numOf(s);
            if (atno == 0) return false;

            // Skips any other characters up to the next whitespace before the coordinates are
            // read.
            j = findWS(line, j);
            
            return findReals(line, j, 3) >= 0;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the index just past the count-th whitespace-separated token that Double.valueOf
     * accepts. Returns -1 if a token fails to parse or the line ends first.
     */
    protected static int findReals(String s, int i, int count)
    {
        int j = i;
        int k = 0;
        while (k < count)
        {
            if ((i = findNonWS(s, j)) < 0) return -1;
            j = findWS(s, i);
            String r = s.substring(i, j);
            
            try
            {
                Double.valueOf(r);
                k++;
            }
            catch (NumberFormatException ex)
            {
                return -1;
            }
        }
        return j;
    }

    protected static int findWS(String s, int i)
    {
        for (int j = i; j < s.length(); j++)
        {
            char c = s.charAt(j);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') return j;
        }
        return s.length();
    }

    /**
     * Only space and tab count as whitespace here, while findWS also stops at CR and LF.
     */
    protected static int findNonWS(String s, int i)
    {
        for (int j = i; j < s.length(); j++)
        {
            char c = s.charAt(j);
            if (c != ' ' && c != '\t') return j;
        }
        return -1;
    }
}
