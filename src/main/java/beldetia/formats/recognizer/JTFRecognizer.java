package beldetia.formats.recognizer;

import beldetia.formats.MFileFormatUtil;

public class JTFRecognizer extends Recognizer {

    private boolean needsMore = true;

    public JTFRecognizer(String fmt) {
    }

    public void tryToRecognize(String line, int linenum, RecognizerList reclist) {
        if (linenum == 1) {
            if (canBeJTFHeader(line))
                reclist.removeAllExcept("jtf");
            else
                reclist.remove("jtf");
        }
        needsMore = false;
    }

    public boolean needsMore() {
        return needsMore;
    }

    public static boolean canBeJTFHeader(String line) {
        String[] fields = MFileFormatUtil.getJTFFields(line);
        if (fields == null)
            return false;
        String fieldName;
        // Fields are scanned in order: a null field met before CD_STRUCTURE rejects the header,
        // and uppercasing makes the name match case-insensitive.
        for (int x = 0; x < fields.length; x++) {
            fieldName = fields[x];
            if (fieldName == null)
                return false;
            if (fieldName.toUpperCase().equals("CD_STRUCTURE"))
                return true;
        }
        return false;
    }
}
