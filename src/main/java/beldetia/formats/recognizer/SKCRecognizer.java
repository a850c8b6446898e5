package beldetia.formats.recognizer;

/**
 * This recognizer class tries to recognize skc file format.
 * 
 */
public class SKCRecognizer extends Recognizer
{
    private boolean needsMore = true;

    /**
     * Constructs a SKC recognizer that recognizes skc file format.
     */
    public SKCRecognizer(String fmt)
    {}

    public boolean needsMore()
    {
        return needsMore;
    }

    /**
     * Analyzes a line by trying to recognize skc file format.
     *
     * @param line the line to be analyzed
     * @param linenum the line number, starting from 1
     * @param reclist the set of recognizers that needs to be narrowed
     */
    public void tryToRecognize(String line, int linenum, RecognizerList reclist)
    {
        // Fewer than four bytes cannot hold the four-byte header checked below.
        if (line == null || line.getBytes().length < 4)
        {
            needsMore = false;
            reclist.remove("skc");
            return;
        }

        byte[] linebytes = line.getBytes();

        // The decision is made from the first line only, whatever it holds.
        needsMore = false;

        // A matching header is taken as conclusive, so every other format is dropped.
        if ((linebytes[0] == (byte)0x01) && (linebytes[1] == (byte)0x03) && (linebytes[2] == (byte)0x00) && (linebytes[3] == (byte)0x04))
        {
            reclist.removeAllExcept("skc");
        }
        else
        {
            reclist.remove("skc");
        }
    }
}
