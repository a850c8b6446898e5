package beldetia.formats.recognizer;

/**
 * Sybyl Mol and Mol2 format recognizer.
 */
public class SybylRecognizer extends Recognizer
{
    private boolean needsMore = true;

    /**
     * Constructs a Sybyl mol and mol2 recognizer with a format.
     */
    public SybylRecognizer(String fmt)
    {}

    /**
     * Narrows the set of possible formats to be tried further
     * by trying to recognize Sybyl format
     * observing the line by line.
     *
     * @param line the line to be analyzed
     * @param linenum the line number, starting with 1
     * @param reclist the set of recognizers to be narrowed
     */
    public void tryToRecognize(String line, int linenum, RecognizerList reclist)
    {
        int l = line.length();

        // Bit 2 of checkPositiveInteger's result is the accepted case; the header needs a number
        // in the first four columns then " MOL".
        if ((l >= 8) && ((RecognizerUtil.checkPositiveInteger(line, 0, 4)
                & 2) != 0) && line.substring(4, 8).equals(" MOL"))
        {
            reclist.removeAllExcept("sybyl");
        }
        else if (linenum == 1)
        {
            reclist.remove("sybyl");
        }
        // Only one line is ever examined.
        needsMore = false;
    }

    /**
     * Returns true if there will be still need for recognizing. 
     */
    public boolean needsMore()
    {
        return needsMore;
    }
}
